/*
 * Pairs the child device with a Firestore device document, then uploads to and reads from it.
 * Pairing signs in anonymously, claims the code in one transaction and only then stores the
 * deviceId in private SharedPreferences; the other methods key off that id and do nothing or
 * return null before pairing.
 */
package com.milaria.child.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/** 자식 기기 ↔ Firestore 저장소. 페어링, 설치 앱 목록 업로드, 정책 조회를 담당. */
class ChildRepository(context: Context,
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("milaria_child", Context.MODE_PRIVATE)

    var pairedDeviceId: String?
        get() = prefs.getString("deviceId", null)
        private set(v) = prefs.edit { putString("deviceId", v) }

    val isPaired: Boolean get() = pairedDeviceId != null

    /** 익명 로그인 */
    suspend fun ensureSignedIn(): String {
        // Reusing the current user keeps the same uid across calls, which is the childUid written
        // at pairing.
        auth.currentUser?.let { return it.uid }
        return auth.signInAnonymously().await().user!!.uid
    }

    /** 페어링 코드 클레임 → devices/{deviceId} 문서에 자식 정보를 기록하고 deviceId 를 저장 */
    suspend fun claimPairingCode(code: String, deviceModel: String): Result<String> = try {
        val childUid = ensureSignedIn()
        val ref = db.collection("pairingCodes").document(code)
        // Firestore reruns this block if the code changes concurrently, so two devices racing one
        // code cannot both pass the claimed check.
        val deviceId = db.runTransaction { tx ->
            val snap = tx.get(ref)
            check(snap.exists()) { "코드를 찾을 수 없어요" }
            // A missing expiresAt counts as 0, so it always fails; a code expiring exactly now
            // still passes.
            check((snap.getLong("expiresAt") ?: 0) >= System.currentTimeMillis()) { "코드가 만료됐어요. 부모님께 새 코드를 요청하세요" }
            check(snap.getBoolean("claimed") != true) { "이미 사용된 코드예요" }
            val dev = snap.getString("deviceId") ?: error("잘못된 코드예요")
            tx.update(ref, "claimed", true)
            // Merge leaves other fields on the device document, such as policy, untouched.
            tx.set(
                db.collection("devices").document(dev),
                mapOf(
                    "childUid" to childUid,
                    "model" to deviceModel,
                    "status" to "active",
                    "pairedAt" to System.currentTimeMillis(),
                ),
                SetOptions.merge()
            )
            dev
        }.await()
        pairedDeviceId = deviceId
        Result.success(deviceId)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** 설치 앱 목록을 기기 문서에 올린다 */
    suspend fun uploadInventory(apps: List<InstalledApp>) {
        val deviceId = pairedDeviceId ?: return
        val list = apps.map { mapOf("pkg" to it.pkg, "label" to it.label) }
        // Merge replaces the whole inventory list but leaves other device fields alone.
        db.collection("devices").document(deviceId).set(
            mapOf("inventory" to list, "inventoryUpdatedAt" to System.currentTimeMillis()),
            SetOptions.merge()
        ).await()
    }

    /** 기기 정책 1회 가져오기 */
    suspend fun fetchPolicy(): DevicePolicy? {
        val deviceId = pairedDeviceId ?: return null
        val doc = db.collection("devices").document(deviceId).get().await()
        // A missing or non-map policy field yields the default policy, which blocks every app;
        // null is returned only when unpaired.
        return DevicePolicy.fromMap(doc.get("policy") as? Map<*, *>)
    }

    /** 페어링된 기기 문서 참조 (페어링 전이면 null) */
    fun deviceDocRef(): DocumentReference? = pairedDeviceId?.let { db.collection("devices").document(it) }
}
