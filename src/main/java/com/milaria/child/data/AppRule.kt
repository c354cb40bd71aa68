package com.milaria.child.data

/** 부모가 앱별로 정하는 규칙. mode: unlimited(항상허용) / block(차단) / limited(시간제한). */
data class AppRule(
    val mode: String,            // "unlimited" | "limited" | "block"
    val dailyMinutes: Int? = null,
    val monthlyMinutes: Int? = null,
)
