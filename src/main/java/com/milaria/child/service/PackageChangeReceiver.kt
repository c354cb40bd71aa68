/*
 * Reruns the inventory upload whenever a package add or remove broadcast arrives. goAsync keeps
 * the broadcast pending while the upload runs on an IO coroutine, and finish in finally releases
 * it even when the upload throws.
 */
package com.milaria.child.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.milaria.child.data.InventoryUploader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 패키지 추가/삭제 즉시 감지 → 인벤토리 재업로드.
 * GuardForegroundService 가 동적으로 등록.
 */
class PackageChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                InventoryUploader.upload(context.applicationContext)
            } catch (e: Exception) {
                // 업로드 실패는 무시한다.
            } finally {
                pending.finish()
            }
        }
    }
}
