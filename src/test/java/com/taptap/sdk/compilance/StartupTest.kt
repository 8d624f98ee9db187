package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.model.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartupTest : ComplianceTestBase() {
    @Test
    fun quickAuthorizationBindsAnAdult() {
        signIn("19900101")
        launch("player-1")
        awaitDialog("TapAuthorizationDialog").click(R.id.tv_agree_use_button)
        assertTrue(awaitCode(500))
        assertEquals(18, UserModel.currentUser?.ageLimit)
        assertTrue(TapTapCompliance.getCurrentAccessToken()!!.isNotEmpty())
    }
}
