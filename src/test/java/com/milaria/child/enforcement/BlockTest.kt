package com.milaria.child.enforcement

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.milaria.child.Parent
import com.milaria.child.service.GuardForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class BlockTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: BlockAccessibilityService
    private lateinit var deviceId: String

    @Before
    fun pairAndConnect() {
        deviceId = "dev-block-" + System.nanoTime()
        Parent.pair(app, deviceId)
        Parent.setDevice(deviceId, mapOf("policy" to mapOf(
            "defaultAction" to "block",
            "apps" to mapOf("com.ok" to mapOf("mode" to "unlimited"), "com.limit" to mapOf("mode" to "limited", "dailyMinutes" to 30)),
        )))
        listOf("com.game" to "게임", "com.ok" to "공부", "com.limit" to "영상").forEach { (pkg, label) -> install(pkg, label) }
        service = Robolectric.setupService(BlockAccessibilityService::class.java)
        // As the system connects it: on a paired device this starts PolicyStore and the guard.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    }

    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun open(pkg: String) =
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.singleOrNull()

    private fun shown(text: String): TextView? =
        arrayListOf<View>().also { overlay()?.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull() as TextView?

    private fun click(text: String) = assertTrue(shown(text)!!.performClick())

    private fun usedToday(pkg: String, minutes: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_BEST,
        UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(System.currentTimeMillis() - 1)
            .setLastTimeStamp(System.currentTimeMillis()).setTotalTimeInForeground(minutes * 60_000).build(),
    )

    @Test
    fun blocksDisallowedApps_updatesForTheNext_andLiftsForAllowedOnes() {
        assertEquals(GuardForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        open("com.game")
        assertNotNull(shown("지금은 쓸 수 없는 앱이에요"))
        assertNotNull(shown("‘게임’"))

        usedToday("com.limit", 10)
        open("com.limit")
        assertNull(overlay())
        open("com.game")
        usedToday("com.limit", 25)
        open("com.limit")
        assertNotNull(shown("쓸 수 있는 시간을 다 썼어요"))
        assertNotNull(shown("‘영상’"))

        click("부모님께 요청 보내기")
        val request = Parent.docsIn("devices/$deviceId/requests").single()
        assertEquals(listOf("com.limit", "영상", "pending"), listOf(request["pkg"], request["label"], request["status"]))
        assertNotNull(request["requestedAt"])

        open("com.ok")
        assertNull(overlay())

        open("com.game")
        click("홈 화면으로")
        assertNull(overlay())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun passwordOpensForFiveMinutes_fiveWrongOnesLockInput() {
        open("com.game")
        click("비밀번호로 잠시 열기")
        click("확인")
        assertNotNull(shown("부모님이 아직 해제 비밀번호를 정하지 않았어요"))

        Parent.setDevice(deviceId, mapOf("unlockHash" to Parent.unlockHash("s41t", "2580")))
        val password = (overlay() as android.view.ViewGroup).children.filterIsInstance<EditText>().single()
        repeat(5) { password.setText("1111"); click("확인") }
        assertNotNull(shown("60초 뒤에 다시 넣을 수 있어요"))
        assertFalse(password.isEnabled)
        // Robolectric's looper clock does not move System.currentTimeMillis(), so the stored end time is moved.
        val prefs = app.getSharedPreferences("milaria_child", Context.MODE_PRIVATE)
        prefs.edit { putLong("lockUntil", 0) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(password.isEnabled)

        password.setText("2580")
        click("확인")
        assertNull(overlay())
        assertEquals(listOf("unlock") + List(5) { "unlock_fail" }, Parent.docsIn("devices/$deviceId/events").map { it["type"] as String }.sorted())
        open("com.game")
        assertNull(overlay())
        prefs.edit { putLong("unlockUntil", System.currentTimeMillis() - 1) }
        open("com.game")
        assertNotNull(overlay())
    }

    @Test
    fun passwordHashAndLockoutRules() {
        val stored = Parent.unlockHash("s:alt", "1234")
        assertTrue(PasswordHash.verify("1234", stored))
        assertFalse(PasswordHash.verify("1235", stored))
        assertFalse(PasswordHash.verify("1234", "s:alt:" + stored.substringAfterLast(':').uppercase()))
        assertFalse(PasswordHash.verify("1234", stored.replace(":", "")))

        // Only five wrong in a row lock: a right one in between starts the count again.
        repeat(4) { assertEquals(0, UnlockManager.recordFailure(app)) }
        UnlockManager.recordSuccess(app)
        repeat(4) { assertEquals(0, UnlockManager.recordFailure(app)) }
        assertEquals(0L, UnlockManager.attemptLockRemainingSec(app))
        assertEquals(60, UnlockManager.recordFailure(app))
        assertEquals(60L, UnlockManager.attemptLockRemainingSec(app))
    }
}
