package com.milaria.child

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.milaria.child.data.ChildRepository
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import kotlin.random.Random

/** Plays the parent's app in tests: writes what it writes in Firestore. */
object Parent {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /** A pairing code for [deviceId], claimed by this device as the child's app claims it. */
    fun pair(context: Context, deviceId: String) {
        val code = Random.nextInt(100_000, 1_000_000).toString()
        writeCode(code, mapOf("deviceId" to deviceId, "expiresAt" to System.currentTimeMillis() + 60_000, "claimed" to false))
        runBlocking { ChildRepository(context).claimPairingCode(code, "test phone").getOrThrow() }
    }

    fun writeCode(code: String, fields: Map<String, Any?>) {
        db.collection("pairingCodes").document(code).set(fields, SetOptions.merge())
    }

    fun setDevice(deviceId: String, fields: Map<String, Any?>) {
        db.collection("devices").document(deviceId).set(fields, SetOptions.merge())
    }

    fun unlockHash(salt: String, password: String) = "$salt:" + MessageDigest.getInstance("SHA-256")
        .digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    /** The documents of a subcollection, e.g. docsIn("devices/d1/events"). */
    fun docsIn(path: String) = db.docs.filterKeys { it.startsWith("$path/") }.values.toList()

    fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
