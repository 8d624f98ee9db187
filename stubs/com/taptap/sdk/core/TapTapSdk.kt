// Plain stand-in for the host start that the maker's core runs in a game: sets the kit up, starts Koin, runs the module start.
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.compilance.di.ComplianceModuleFactory
import com.taptap.sdk.gid.api.GidService
import com.taptap.sdk.gid.internal.GidServiceStub
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.initializer.api.ModuleInitializer
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.service.KitService
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginServiceStub
import com.taptap.sdk.login.internal.service.KitServiceImpl
import com.taptap.sdk.openlog.api.OpenLogService
import com.taptap.sdk.openlog.internal.OpenLogServiceStub
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

object TapTapSdk {
    /**
     * Called once by the game. A later call stops the Koin started before and starts again, so a
     * host or test can start anew in the same process.
     */
    fun init(context: Context, options: TapTapSdkOptions) {
        TapTapKit.context = context.applicationContext ?: context
        TapTapKit.clientId = options.clientId
        TapActivityLifecycleTracker.init()
        stopKoin()
        val kit = module {
            single<LoginService> { LoginServiceStub }
            single<GidService> { GidServiceStub() }
            single<OpenLogService> { OpenLogServiceStub() }
            single<KitService> { KitServiceImpl(get(), get(), get()) }
        }
        val koin = startKoin { modules(kit, ComplianceModuleFactory().create()) }.koin
        koin.get<ModuleInitializer>(named(Initializers.COMPLIANCE)).initialize(context, options)
    }
}
