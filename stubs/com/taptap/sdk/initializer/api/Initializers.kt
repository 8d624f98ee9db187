// Stand-in for the maker's list of module initializers, used as Koin qualifiers.
package com.taptap.sdk.initializer.api

enum class Initializers {
    COMPLIANCE,
}
