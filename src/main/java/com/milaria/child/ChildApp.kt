/*
 * Initializes Firebase at application start and records in firebaseReady whether initializeApp
 * returned an app instance.
 */
package com.milaria.child

import android.app.Application
import com.google.firebase.FirebaseApp

class ChildApp : Application() {
    companion object {
        var firebaseReady = false
            private set
    }
    override fun onCreate() {
        super.onCreate()
        firebaseReady = FirebaseApp.initializeApp(this) != null
    }
}
