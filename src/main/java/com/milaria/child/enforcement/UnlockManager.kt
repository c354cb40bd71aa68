package com.milaria.child.enforcement

import android.content.Context
import androidx.core.content.edit

/** 비밀번호로 여는 5분 해제와, 연속으로 틀렸을 때의 입력 잠금. prefs "milaria_child" 에 둔다. */
object UnlockManager {
    private const val UNLOCK_MS = 5 * 60 * 1000L
    private const val MAX_FAILS = 5
    private const val LOCK_SEC = 60

    private fun prefs(context: Context) = context.getSharedPreferences("milaria_child", Context.MODE_PRIVATE)

    fun unlockFor5Min(context: Context) =
        prefs(context).edit { putLong("unlockUntil", System.currentTimeMillis() + UNLOCK_MS) }

    fun isUnlocked(context: Context) = System.currentTimeMillis() < prefs(context).getLong("unlockUntil", 0)

    /** 틀린 횟수를 센다. 연속 5번째면 60초 잠금을 걸고 그 초를, 아니면 0을 돌려준다. */
    fun recordFailure(context: Context): Int {
        val fails = prefs(context).getInt("unlockFails", 0) + 1
        if (fails < MAX_FAILS) {
            prefs(context).edit { putInt("unlockFails", fails) }
            return 0
        }
        prefs(context).edit {
            putInt("unlockFails", 0)
            putLong("lockUntil", System.currentTimeMillis() + LOCK_SEC * 1000L)
        }
        return LOCK_SEC
    }

    fun recordSuccess(context: Context) = prefs(context).edit { remove("unlockFails") }

    /** 잠금이 끝날 때까지 남은 초 (올림). 잠금이 없으면 0. */
    fun attemptLockRemainingSec(context: Context): Long {
        val left = prefs(context).getLong("lockUntil", 0) - System.currentTimeMillis()
        return if (left > 0) (left + 999) / 1000 else 0
    }
}
