package com.milaria.child.enforcement

import android.content.Context
import com.milaria.child.data.ChildRepository

/** 부모가 볼 기기 이벤트를 devices/{deviceId}/events 에 남긴다. 페어링 전이면 아무것도 안 한다. */
object EventLogger {
    fun log(context: Context, type: String, message: String) {
        // Not awaited: callers are on the main thread.
        ChildRepository(context).deviceDocRef()?.collection("events")
            ?.add(mapOf("type" to type, "message" to message, "at" to System.currentTimeMillis()))
    }
}
