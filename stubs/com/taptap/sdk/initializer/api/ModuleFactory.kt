// Stand-in for the maker's module factory, which gives the Koin module of one library module.
package com.taptap.sdk.initializer.api

import org.koin.core.module.Module

interface ModuleFactory {
    fun create(): Module
}
