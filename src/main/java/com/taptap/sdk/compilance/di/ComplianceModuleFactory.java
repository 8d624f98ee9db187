package com.taptap.sdk.compilance.di;

import a.a.r;
import a.ad;
import a.g.a.b;
import a.g.a.m;
import a.g.b.o;
import a.g.b.z;

import android.support.coreutils.R;

import com.taptap.sdk.compilance.api.ComplianceService;
import com.taptap.sdk.compilance.service.ComplianceServiceImpl;
import com.taptap.sdk.initializer.api.Initializers;
import com.taptap.sdk.initializer.api.ModuleFactory;
import com.taptap.sdk.initializer.api.ModuleInitializer;

import java.util.List;

import org.b.a.c.c;
import org.b.a.c.d;
import org.b.a.i.a_2;

/**
 * Registers this module's two singletons: the compliance ModuleInitializer and the
 * ComplianceService implementation.
 */
public final class ComplianceModuleFactory implements ModuleFactory {
    @Override // com.taptap.sdk.initializer.api.ModuleFactory
    public final R create() {
        return android.support.asynclayoutinflater.R.a(false, (b) new b() {
            @Override // a.g.a.b
            public Object invoke(Object obj) {
                invoke((R) obj);
                return ad.a;
            }

            public final void invoke(R module) {
                o.c(module, "$this$module");
                // The initializer binding is keyed by Initializers.COMPLIANCE. Lookups of
                // ModuleInitializer must pass this qualifier to get the compliance one.
                a_2 initializerQualifier = android.support.asynclayoutinflater.R.a((Enum) Initializers.COMPLIANCE);
                m initializerDefinition = new m<org.b.a.k.a_2, org.b.a.h.a_2, ModuleInitializer>() {
                    @Override // a.g.a.m
                    public final ModuleInitializer invoke(org.b.a.k.a_2 scope, org.b.a.h.a_2 parameters) {
                        o.c(scope, "$this$single");
                        o.c(parameters, "it");
                        // As a singleton, this is built once per container, so initialize runs on
                        // the same instance every time.
                        return new ComplianceInitializer();
                    }
                };
                org.b.a.j.a_2.a_3 initializerRegistryCompanion = org.b.a.j.a_2.a_5;
                a_2 initializerScopeQualifier = (a_2) org.b.a.j.a_2.b();
                // Singleton kind means one shared instance per container rather than a new one per
                // lookup.
                c initializerKind = c.Singleton;
                List initializerSecondaryTypes = (List) r.a_5;
                org.b.a.c.a_2 initializerBeanDefinition = new org.b.a.c.a_2<>(initializerScopeQualifier, z.b(ModuleInitializer.class), initializerQualifier, initializerDefinition, initializerKind, initializerSecondaryTypes);
                org.b.a.e.b initializerFactory = new org.b.a.e.b<>(initializerBeanDefinition);
                org.b.a.e.a_2 initializerInstanceFactory = (org.b.a.e.a_2) initializerFactory;
                module.a(initializerInstanceFactory);
                if (module.a()) {
                    module.a(initializerFactory);
                }
                new d<>(module, initializerInstanceFactory);

                // The service is bound with no qualifier, so it resolves by the ComplianceService
                // type alone.
                m serviceDefinition = new m<org.b.a.k.a_2, org.b.a.h.a_2, ComplianceService>() {
                    @Override // a.g.a.m
                    public final ComplianceService invoke(org.b.a.k.a_2 scope, org.b.a.h.a_2 parameters) {
                        o.c(scope, "$this$single");
                        o.c(parameters, "it");
                        return new ComplianceServiceImpl();
                    }
                };
                org.b.a.j.a_2.a_3 serviceRegistryCompanion = org.b.a.j.a_2.a_5;
                a_2 serviceScopeQualifier = (a_2) org.b.a.j.a_2.b();
                c serviceKind = c.Singleton;
                List serviceSecondaryTypes = (List) r.a_5;
                // A null qualifier, unlike the initializer binding above, makes this the default
                // ComplianceService binding.
                org.b.a.c.a_2 serviceBeanDefinition = new org.b.a.c.a_2<>(serviceScopeQualifier, z.b(ComplianceService.class), null, serviceDefinition, serviceKind, serviceSecondaryTypes);
                org.b.a.e.b serviceFactory = new org.b.a.e.b<>(serviceBeanDefinition);
                org.b.a.e.a_2 serviceInstanceFactory = (org.b.a.e.a_2) serviceFactory;
                module.a(serviceInstanceFactory);
                if (module.a()) {
                    module.a(serviceFactory);
                }
                new d<>(module, serviceInstanceFactory);
            }
        }, 1);
    }
}
