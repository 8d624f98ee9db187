// Stand-in for the maker's activity-lifecycle tracker over Application.registerActivityLifecycleCallbacks.
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.concurrent.CopyOnWriteArrayList

object TapActivityLifecycleTracker {
    private val listeners = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()
    private var application: Application? = null
    private var started = 0

    /** Counts started activities to tell [TapActivityLifecycleCallbacks.onForeground] and onBackground. */
    private val counter = object : TapActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (started++ == 0) listeners.forEach { it.onForeground(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            // A stop whose start came before tracking began also counts as leaving.
            if (started > 0) started--
            if (started == 0) listeners.forEach { it.onBackground(activity) }
        }
    }

    /** Starts counting on the application of [TapTapKit.context]; called by the host start. */
    fun init() {
        val app = TapTapKit.context.applicationContext as Application
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(counter)
        listeners.forEach {
            application?.unregisterActivityLifecycleCallbacks(it)
            app.registerActivityLifecycleCallbacks(it)
        }
        application = app
        started = 0
        app.registerActivityLifecycleCallbacks(counter)
    }

    fun registerActivityLifecycleCallbacks(callbacks: TapActivityLifecycleCallbacks) {
        if (application == null) init()
        if (listeners.addIfAbsent(callbacks)) application?.registerActivityLifecycleCallbacks(callbacks)
    }

    fun unregisterActivityLifecycleCallbacks(callbacks: TapActivityLifecycleCallbacks) {
        if (listeners.remove(callbacks)) application?.unregisterActivityLifecycleCallbacks(callbacks)
    }
}
