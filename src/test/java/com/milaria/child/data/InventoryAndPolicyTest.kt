package com.milaria.child.data

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.milaria.child.Parent
import com.milaria.child.enforcement.PolicyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InventoryAndPolicyTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launcherEntry(pkg: String, label: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        nonLocalizedLabel = label
    }

    @Test
    fun uploadListsEachLaunchableAppOnce_leavingThisAppOut() {
        Parent.pair(app, "dev-inventory")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        listOf(launcherEntry("com.game", "게임"), launcherEntry("com.game", "게임"), launcherEntry("com.study", "공부"))
            .forEach { shadowOf(app.packageManager).addResolveInfoForIntent(launcher, it) }
        runBlocking { InventoryUploader.upload(app) }
        // This app's own MainActivity is a launcher entry too (from the manifest).
        assertEquals(
            listOf(mapOf("pkg" to "com.game", "label" to "게임"), mapOf("pkg" to "com.study", "label" to "공부")),
            Parent.db.docs["devices/dev-inventory"]!!["inventory"],
        )
    }

    @Test
    fun policyStoreFollowsThePolicyAndCopiesUnlockHash() {
        Parent.pair(app, "dev-policy")
        PolicyStore.start(app, "dev-policy")
        // No policy written yet: the default blocks every app.
        assertFalse(PolicyStore.policy!!.isAllowed("com.game"))

        Parent.setDevice("dev-policy", mapOf(
            "policy" to mapOf("version" to 2L, "defaultAction" to "allow", "apps" to mapOf("com.game" to mapOf("mode" to "block"))),
            "unlockHash" to "salt:abc",
        ))
        val policy = PolicyStore.policy!!
        assertEquals(2L, policy.version)
        assertTrue(policy.isAllowed("com.other"))
        assertFalse(policy.isAllowed("com.game"))
        assertEquals(policy, runBlocking { ChildRepository(app).fetchPolicy() })
        assertEquals("salt:abc", app.getSharedPreferences("milaria_child", Context.MODE_PRIVATE).getString("unlockHash", null))

        // A second start follows the new device only.
        Parent.pair(app, "dev-policy-2")
        PolicyStore.start(app, "dev-policy-2")
        Parent.setDevice("dev-policy", mapOf("policy" to mapOf("version" to 3L)))
        assertEquals(0L, PolicyStore.policy!!.version)
    }
}
