package com.milaria.child.data

import android.content.Context
import android.content.Intent

/** 런처에서 열 수 있는 앱 목록(이 앱 제외)을 모아 기기 문서에 올린다. */
object InventoryUploader {
    suspend fun upload(context: Context) {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An app with several launcher activities is listed once.
        val apps = pm.queryIntentActivities(launcher, 0)
            .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .filter { it.pkg != context.packageName }
            .distinctBy { it.pkg }
        ChildRepository(context).uploadInventory(apps)
    }
}
