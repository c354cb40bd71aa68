package com.milaria.child.enforcement

import android.content.Context
import androidx.core.content.edit
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.milaria.child.data.DevicePolicy

/** devices/{deviceId} 문서를 실시간으로 듣고 현재 정책을 들고 있는다. 차단 서비스가 읽는다. */
object PolicyStore {
    /** Null until the first snapshot arrives. */
    @Volatile
    var policy: DevicePolicy? = null
        private set

    private var registration: ListenerRegistration? = null

    /** A second start replaces the first listener, so only one device is followed. */
    @Synchronized
    fun start(context: Context, deviceId: String) {
        val prefs = context.applicationContext.getSharedPreferences("milaria_child", Context.MODE_PRIVATE)
        registration?.remove()
        registration = FirebaseFirestore.getInstance().collection("devices").document(deviceId)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                policy = DevicePolicy.fromMap(snap.get("policy") as? Map<*, *>)
                // BlockOverlay reads the parent's unlock password hash from here; null removes it.
                prefs.edit { putString("unlockHash", snap.getString("unlockHash")) }
            }
    }
}
