/*
 * Builds the Koin module for compliance, which registers two root-scope singletons. One is a
 * ModuleInitializer under a qualifier named after Initializers.COMPLIANCE that creates a
 * ComplianceInitializer. The other is an unqualified ComplianceService backed by
 * ComplianceServiceImpl. Each registration follows the same order: make a bean definition, wrap it
 * in a SingleInstanceFactory, index it by primary type, queue it for eager creation when the
 * module is created-at-start, then wrap it in a KoinDefinition.
 */
package com.taptap.sdk.compilance.di;

import com.taptap.sdk.compilance.api.ComplianceService;
import com.taptap.sdk.compilance.service.ComplianceServiceImpl;
import com.taptap.sdk.initializer.api.Initializers;
import com.taptap.sdk.initializer.api.ModuleFactory;
import com.taptap.sdk.initializer.api.ModuleInitializer;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.KoinDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.parameter.ParametersHolder;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.registry.ScopeRegistry;
import org.koin.core.scope.Scope;
import org.koin.dsl.ModuleDSLKt;

public final class ComplianceModuleFactory implements ModuleFactory {
    @Override // com.taptap.sdk.initializer.api.ModuleFactory
    public final Module create() {
        // The first argument is createdAtStart, so with false the get_createdAtStart checks below
        // are false and neither factory is queued for eager creation; each instance is built on
        // its first lookup.
        return ModuleDSLKt.module(false, new Function1<Module, Unit>() {
            @Override
            public Unit invoke(Module module) {
                Intrinsics.checkNotNullParameter(module, "$this$module");
                // The named qualifier separates this ModuleInitializer binding from any other
                // binding of the same interface; a lookup must pass the same name to get it.
                Qualifier initializerQualifier = QualifierKt.named(Initializers.COMPLIANCE);
                Function2 initializerDefinition = new Function2<Scope, ParametersHolder, ModuleInitializer>() {
                    @Override
                    public final ModuleInitializer invoke(Scope scope, ParametersHolder parameters) {
                        Intrinsics.checkNotNullParameter(scope, "$this$single");
                        Intrinsics.checkNotNullParameter(parameters, "it");
                        return new ComplianceInitializer();
                    }
                };
                Qualifier initializerScopeQualifier = ScopeRegistry.Companion.getRootScopeQualifier();
                Kind initializerKind = Kind.Singleton;
                List initializerSecondaryTypes = CollectionsKt.emptyList();
                // The primary type is ModuleInitializer, not ComplianceInitializer, and the
                // secondary type list is empty, so the binding is resolved by that interface plus
                // the qualifier.
                BeanDefinition initializerBeanDefinition = new BeanDefinition<>(initializerScopeQualifier, Reflection.getOrCreateKotlinClass(ModuleInitializer.class), initializerQualifier, initializerDefinition, initializerKind, initializerSecondaryTypes);
                // Singleton kind with SingleInstanceFactory means one instance per Koin
                // application, created on the first request and reused afterwards.
                SingleInstanceFactory initializerFactory = new SingleInstanceFactory<>(initializerBeanDefinition);
                // Registers the factory in the module under a key built from type, qualifier and
                // scope qualifier, which later lookups use.
                module.indexPrimaryType(initializerFactory);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(initializerFactory);
                }
                // The KoinDefinition is built but not kept; nothing here chains options such as
                // extra bound types onto it.
                new KoinDefinition<>(module, initializerFactory);

                Function2 serviceDefinition = new Function2<Scope, ParametersHolder, ComplianceService>() {
                    @Override
                    public final ComplianceService invoke(Scope scope, ParametersHolder parameters) {
                        Intrinsics.checkNotNullParameter(scope, "$this$single");
                        Intrinsics.checkNotNullParameter(parameters, "it");
                        return new ComplianceServiceImpl();
                    }
                };
                Qualifier serviceScopeQualifier = ScopeRegistry.Companion.getRootScopeQualifier();
                Kind serviceKind = Kind.Singleton;
                List serviceSecondaryTypes = CollectionsKt.emptyList();
                // A null qualifier makes this the default ComplianceService binding, resolved by
                // type alone.
                BeanDefinition serviceBeanDefinition = new BeanDefinition<>(serviceScopeQualifier, Reflection.getOrCreateKotlinClass(ComplianceService.class), null, serviceDefinition, serviceKind, serviceSecondaryTypes);
                SingleInstanceFactory serviceFactory = new SingleInstanceFactory<>(serviceBeanDefinition);
                module.indexPrimaryType(serviceFactory);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(serviceFactory);
                }
                new KoinDefinition<>(module, serviceFactory);
                return Unit.INSTANCE;
            }
        });
    }
}
