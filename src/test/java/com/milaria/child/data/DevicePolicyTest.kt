package com.milaria.child.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DevicePolicyTest {
    @Test
    fun isAllowedRules() {
        val policy = DevicePolicy.fromMap(mapOf(
            "defaultAction" to "allow",
            "apps" to mapOf(
                "unlimited" to mapOf("mode" to "unlimited", "dailyMinutes" to 1L),
                "blocked" to mapOf("mode" to "block"),
                "daily" to mapOf("mode" to "limited", "dailyMinutes" to 30L),
                "monthly" to mapOf("mode" to "limited", "monthlyMinutes" to 600),
                "unknown" to mapOf("mode" to "sometimes"),
                "broken" to "not a map",
            ),
        ))
        assertTrue(policy.isAllowed("unlisted"))
        assertTrue(policy.isAllowed("unlimited", 999, 999))
        assertFalse(policy.isAllowed("blocked"))
        assertTrue(policy.isAllowed("daily", 29, 10_000))
        assertFalse(policy.isAllowed("daily", 30, 0))
        assertTrue(policy.isAllowed("monthly", 1_000, 599))
        assertFalse(policy.isAllowed("monthly", 0, 600))
        assertFalse(policy.isAllowed("unknown"))
        assertFalse(policy.isAllowed("broken"))
        // No policy, or a default other than "allow", blocks unlisted apps.
        assertFalse(DevicePolicy.fromMap(null).isAllowed("unlisted"))
        assertFalse(DevicePolicy.fromMap(mapOf("defaultAction" to "ask")).isAllowed("unlisted"))
    }
}
