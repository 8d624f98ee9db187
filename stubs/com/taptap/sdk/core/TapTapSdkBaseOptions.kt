// Stand-in for the maker's marker interface of per-module options.
package com.taptap.sdk.core

interface TapTapSdkBaseOptions
