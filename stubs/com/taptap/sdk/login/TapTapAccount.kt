// Stand-in for the sign-in service's signed-in account.
package com.taptap.sdk.login

class TapTapAccount(val accessToken: AccessToken)
