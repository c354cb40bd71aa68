package com.milaria.child.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.milaria.child.ChildApp
import com.milaria.child.Parent
import com.milaria.child.enforcement.PolicyStore
import com.milaria.child.service.GuardForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PairingScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun enter(code: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("부모님과 연결하기").performClick()
        rule.waitForIdle()
    }

    // One test on purpose: the ViewModel factory keeps the first Application it sees.
    @Test
    fun startsOnPairingScreen_showsEachClaimError_thenPairs() {
        assertFalse(ChildApp.firebaseReady)
        val later = System.currentTimeMillis() + 600_000
        Parent.writeCode("200002", mapOf("deviceId" to "dev-late", "expiresAt" to 1L, "claimed" to false))
        Parent.writeCode("300003", mapOf("deviceId" to "dev-used", "expiresAt" to later, "claimed" to true))
        Parent.writeCode("400004", mapOf("expiresAt" to later, "claimed" to false))
        Parent.writeCode("100001", mapOf("deviceId" to "dev-pair", "expiresAt" to later, "claimed" to false))
        Parent.setDevice("dev-pair", mapOf("policy" to mapOf("version" to 7L)))
        mapOf(
            "12345" to "6자리 코드를 입력하세요",
            "999999" to "코드를 찾을 수 없어요",
            "200002" to "코드가 만료됐어요. 부모님께 새 코드를 요청하세요",
            "300003" to "이미 사용된 코드예요",
            "400004" to "잘못된 코드예요",
        ).forEach { (code, message) ->
            enter(code)
            rule.onNodeWithText(message).assertExists()
        }
        assertEquals(null, Parent.db.docs["devices/dev-late"])

        enter("100001")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("기기 ID: dev-pair").fetchSemanticsNodes().isNotEmpty() }
        val device = Parent.db.docs["devices/dev-pair"]!!
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, device["childUid"])
        assertEquals("active", device["status"])
        assertNotNull(device["model"])
        assertNotNull(device["pairedAt"])
        assertNotNull(device["inventory"])
        assertEquals(true, Parent.db.docs["pairingCodes/100001"]!!["claimed"])
        assertEquals(7L, PolicyStore.policy!!.version)
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(GuardForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        rule.onNodeWithText("사용 기록 접근 허용하기").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
