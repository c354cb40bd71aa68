/*
 * Turns the raw policy map into typed rules and answers whether a package may be opened, treating
 * missing or mistyped values as block.
 */
package com.milaria.child.data

/** Firestore devices/{deviceId} 문서의 policy 필드 (자식이 읽기만 함) */
data class DevicePolicy(
    val version: Long = 0,
    val defaultAction: String = "block", // allow | block — 여기 없는 앱의 기본값
    val apps: Map<String, AppRule> = emptyMap(), // packageName → rule
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<*, *>?): DevicePolicy {
            if (map == null) return DevicePolicy()
            // A non-map entry becomes a block rule; limits accept any Number, since Firestore
            // returns integers as Long.
            val apps = ((map["apps"] as? Map<String, *>) ?: emptyMap<String, Any>()).mapValues { (_, v) ->
                val r = v as? Map<*, *> ?: emptyMap<String, Any>()
                AppRule(
                    mode = r["mode"] as? String ?: "block",
                    dailyMinutes = (r["dailyMinutes"] as? Number)?.toInt(),
                    monthlyMinutes = (r["monthlyMinutes"] as? Number)?.toInt(),
                )
            }
            return DevicePolicy(
                version = (map["version"] as? Number)?.toLong() ?: 0,
                defaultAction = map["defaultAction"] as? String ?: "block",
                apps = apps,
            )
        }
    }

    /** 이 앱을 열어도 되는지 판단. */
    fun isAllowed(pkg: String, usedMinutesToday: Int = 0, usedMinutesMonth: Int = 0): Boolean {
        // Packages absent from apps follow defaultAction, and any value other than allow blocks.
        val rule = apps[pkg] ?: return defaultAction == "allow"
        // Limited example: dailyMinutes 60 allows at 59 used and blocks at 60; a null limit is
        // skipped, and an unknown mode blocks.
        return when (rule.mode) {
            "unlimited" -> true
            "block" -> false
            "limited" -> {
                (rule.dailyMinutes == null || usedMinutesToday < rule.dailyMinutes) &&
                (rule.monthlyMinutes == null || usedMinutesMonth < rule.monthlyMinutes)
            }
            else -> false
        }
    }
}
