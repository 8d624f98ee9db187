// Stand-in for the maker's activity-lifecycle listener: the application's activity events plus foreground and background.
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/** Every method has an empty default, so a listener overrides only what it needs. */
interface TapActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /** The first started activity of the application started. */
    fun onForeground(context: Context) {}

    /** The last started activity of the application stopped. */
    fun onBackground(context: Context) {}
}
