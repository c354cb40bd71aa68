package com.milaria.child.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.milaria.child.Parent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class GuardServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Starts the service the way pair() does, through GuardForegroundService.start. */
    private fun startGuard() {
        GuardForegroundService.start(app)
        Robolectric.buildService(GuardForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setAccessibilityOn(on: Boolean) {
        val info = AccessibilityServiceInfo()
        ReflectionHelpers.setField(info, "mResolveInfo", ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = app.packageName } })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(if (on) listOf(info) else emptyList())
    }

    private fun notificationTitle() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun watchdogWritesLastSeen_andLogsAccessibilityLossOnce() {
        Parent.pair(app, "dev-guard")
        setAccessibilityOn(true)
        ShadowSettings.setCanDrawOverlays(true)
        startGuard()
        assertEquals("MilaRia · 보호 중", notificationTitle())
        val device = Parent.db.docs["devices/dev-guard"]!!
        assertNotNull(device["lastSeenAt"])
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, device["childUid"])

        setAccessibilityOn(false)
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)) }
        assertEquals(listOf("accessibility_off"), Parent.docsIn("devices/dev-guard/events").map { it["type"] })
        assertEquals("MilaRia · 보호가 꺼져 있어요", notificationTitle())
    }

    @Test
    fun packageAddedAndNetworkUp_reuploadTheInventory() {
        Parent.pair(app, "dev-pkg")
        startGuard()
        assertNull(Parent.db.docs["devices/dev-pkg"]!!["inventory"])

        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new")))
        shadowOf(Looper.getMainLooper()).idle()
        Parent.waitFor { Parent.db.docs["devices/dev-pkg"]!!["inventory"] != null }

        Parent.setDevice("dev-pkg", mapOf("inventory" to null))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        Parent.waitFor { Parent.db.docs["devices/dev-pkg"]!!["inventory"] != null }
    }
}
