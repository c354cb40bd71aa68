/*
 * Keeps a foreground service running that resyncs the app inventory and watches permission health.
 * onStartCommand shows the ongoing notification, registers a network callback and a package
 * add/remove receiver once each, and starts a main-thread watchdog that reposts itself every five
 * minutes. On each tick where a deviceId is stored, it merges lastSeenAt and the signed-in uid
 * into that device's Firestore document. It then compares accessibility and overlay state with the
 * previous tick to log any turn-off, and refreshes the notification. onDestroy clears the handler,
 * receiver and callback so a later start can register them again.
 */
package com.milaria.child.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import androidx.core.app.NotificationCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.milaria.child.data.InventoryUploader
import com.milaria.child.enforcement.EventLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Guard 포그라운드 서비스.
 *
 *  - 패키지 추가/삭제를 실시간 감지해 인벤토리 즉시 재동기화.
 *  - 네트워크 연결 시 인벤토리 재업로드.
 *  - 주기적으로 기기 상태(lastSeenAt)를 기록하고 접근성/오버레이 권한을 점검한다.
 */
class GuardForegroundService : Service() {

    private var pkgReceiver: PackageChangeReceiver? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Until a deviceId is stored, the watchdog skips every check and the notification refresh, but
     * it still reschedules itself and keeps polling.
     */
    private val watchdog: Runnable = object : Runnable {
        override fun run() {
            val sp = getSharedPreferences("milaria_child", MODE_PRIVATE)
            val deviceId = sp.getString("deviceId", null)
            if (deviceId != null) {
                val childUid = FirebaseAuth.getInstance().currentUser?.uid
                if (childUid != null) {
                    // runCatching covers only exceptions thrown while issuing the write; the
                    // outcome of the returned task is not checked. The write also needs a
                    // signed-in user, so with no current user only the permission checks run.
                    runCatching {
                        FirebaseFirestore.getInstance().collection("devices").document(deviceId)
                            .set(
                                mapOf("lastSeenAt" to System.currentTimeMillis(), "childUid" to childUid),
                                SetOptions.merge(),
                            )
                    }
                }

                // 접근성 권한 헬스체크 — 켜져 있다가 꺼지면 이벤트를 기록한다.
                val accOn = isAccessibilityOn()
                // A log is written only on a true-to-false change. If the previous tick saw true
                // and this one sees false, one event is logged; the next tick sees false to false
                // and stays silent, and the first tick's null never logs.
                if (lastAccessibilityOn == true && !accOn) {
                    EventLogger.log(
                        applicationContext,
                        "accessibility_off",
                        "앱 차단 권한(접근성)이 꺼졌어요 — 보호가 동작하지 않아요",
                    )
                }
                lastAccessibilityOn = accOn

                // '다른 앱 위에 표시'(오버레이) 권한 헬스체크 — 이게 꺼지면 잠금 화면이 뜨지 않는다.
                val overlayOn = Settings.canDrawOverlays(this@GuardForegroundService)
                if (lastOverlayOn == true && !overlayOn) {
                    EventLogger.log(
                        applicationContext,
                        "overlay_off",
                        "'다른 앱 위에 표시' 권한이 꺼졌어요 — 잠금 화면이 뜨지 않아요",
                    )
                }
                lastOverlayOn = overlayOn

                // 접근성 + 오버레이 둘 다 켜져 있어야 '보호 중' — 워치독 주기마다 상단 알림을 갱신한다.
                val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Reusing NOTIF_ID replaces the foreground notification instead of posting a
                // second one.
                mgr.notify(NOTIF_ID, buildNotification(accOn && overlayOn))
            }

            // Rescheduling sits outside the deviceId check, so the loop never ends by itself; only
            // onDestroy's removeCallbacksAndMessages stops it.
            handler.postDelayed(this, WATCH_MS)
        }
    }

    // 이 앱의 접근성 서비스가 켜져 있는지 확인 (실패 시 false).
    private fun isAccessibilityOn(): Boolean = runCatching {
        // The match is by package name only, so any enabled accessibility service from this
        // package counts as on. Any exception yields false.
        val am = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.resolveInfo.serviceInfo.packageName == packageName }
    }.getOrDefault(false)

    // 직전 워치독 틱에서의 접근성 켜짐 여부 — 처음엔 null(아직 확인 안 함)이라
    // 서비스가 막 켜진 첫 상태를 "꺼짐으로의 전환"으로 오인하지 않게 한다.
    private var lastAccessibilityOn: Boolean? = null
    /**
     * The overlay check follows the same null-first rule as the accessibility check above.
     */
    private var lastOverlayOn: Boolean? = null

    /**
     * A non-null value means a callback is already registered. registerNetworkWatch uses it as a
     * once-only guard, and onDestroy clears it.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command and reflects only accessibility. Overlay state first
        // shows on the watchdog tick that is posted right after.
        startForeground(NOTIF_ID, buildNotification(isAccessibilityOn()))

        // 네트워크 연결 시 인벤토리 재업로드
        registerNetworkWatch()

        // 패키지 변화 실시간 감지 (앱 설치/삭제 → 인벤토리 즉시 재동기화)
        if (pkgReceiver == null) {
            val r = PackageChangeReceiver()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            }
            // The pkgReceiver null check means repeated start commands do not add duplicate
            // receivers.
            registerReceiver(r, filter)
            pkgReceiver = r
        }
        // 워치독 시작 — 중복 등록을 막기 위해 기존 콜백을 먼저 제거한다.
        handler.removeCallbacks(watchdog)
        // post runs the first tick immediately rather than after five minutes.
        handler.post(watchdog)
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * 기기가 인터넷에 붙은 순간(onAvailable)마다 [InventoryUploader.upload]를 다시 돌린다.
     */
    private fun registerNetworkWatch() {
        if (netCallback != null) return
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each time the network becomes available, a fresh IO coroutine is started that is
                // not tied to the service's lifetime, and upload failures are swallowed.
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { InventoryUploader.upload(applicationContext) }
                }
            }
        }
        // The callback is stored before registering, so if registration throws, later calls still
        // return early at the guard. onDestroy's unregister is also wrapped in runCatching.
        netCallback = cb
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                cb,
            )
        }
    }

    override fun onDestroy() {
        // A null token removes every pending watchdog post.
        handler.removeCallbacksAndMessages(null)
        pkgReceiver?.let { runCatching { unregisterReceiver(it) } }
        pkgReceiver = null
        netCallback?.let {
            runCatching { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        }
        netCallback = null
        super.onDestroy()
    }

    /**
     * This is called on every tick; creating a channel with the same CHANNEL_ID again still leaves
     * a single channel.
     */
    private fun buildNotification(protectedNow: Boolean = true): Notification {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val chan = NotificationChannel(CHANNEL_ID, "MilaRia 보호", NotificationManager.IMPORTANCE_LOW)
        chan.description = "자녀보호 기능이 켜져 있음을 표시합니다."
        mgr.createNotificationChannel(chan)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(if (protectedNow) "MilaRia · 보호 중" else "MilaRia · 보호가 꺼져 있어요")
            .setContentText(if (protectedNow) "허용한 앱만 쓸 수 있어요." else "앱을 열어 보호를 다시 켜주세요.")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "milaria_guard"
        private const val NOTIF_ID = 1001

        // 워치독 주기: 5분 (밀리초)
        private const val WATCH_MS = 5 * 60 * 1000L

        /**
         * startForegroundService expects the service to call startForeground soon, which
         * onStartCommand does as its first step.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, GuardForegroundService::class.java))
        }
    }
}
