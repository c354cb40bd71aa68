package com.milaria.child.data

/** 기기에 설치돼 런처에 보이는 앱 하나 (부모 화면의 앱 목록에 쓰임). */
data class InstalledApp(val pkg: String, val label: String)
