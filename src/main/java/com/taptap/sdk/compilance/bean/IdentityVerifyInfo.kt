package com.taptap.sdk.compilance.bean

/**
 * Name and ID number the user typed in the real-name dialog.
 */
class IdentityVerifyInfo {
    var name: String? = null
    var idCard: String? = null
}
