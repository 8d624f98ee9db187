// Stand-in for the sign-in service's access token: MAC key id, MAC key and granted scopes.
package com.taptap.sdk.login

class AccessToken(val kid: String, val macKey: String, val scopes: Set<String>)
