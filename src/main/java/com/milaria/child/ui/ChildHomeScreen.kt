package com.milaria.child.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** 페어링 전에는 부모님 코드 입력, 페어링 후에는 기기 ID 와 보호에 필요한 설정 바로가기. */
@Composable
fun ChildHomeScreen() {
    val vm: ChildViewModel = viewModel()
    val state by vm.state.collectAsState()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("MilaRia", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
            if (state.paired) PairedContent(vm.deviceId()) else PairingContent(state, vm)
        }
    }
}

@Composable
private fun PairingContent(state: ChildUiState, vm: ChildViewModel) {
    var code by remember { mutableStateOf("") }
    Text("부모님 앱에 나온 6자리 코드를 넣어주세요")
    OutlinedTextField(
        value = code,
        onValueChange = { code = it; vm.clearError() },
        label = { Text("연결 코드") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(onClick = { vm.pair(code) }, enabled = !state.pairing, modifier = Modifier.fillMaxWidth()) {
        Text(if (state.pairing) "연결하는 중…" else "부모님과 연결하기")
    }
}

@Composable
private fun PairedContent(deviceId: String?) {
    val context = LocalContext.current
    Text("부모님과 연결됐어요", style = MaterialTheme.typography.titleMedium)
    Text("기기 ID: $deviceId", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text("보호가 동작하려면 아래 세 가지를 모두 켜주세요")
    listOf(
        "앱 차단 권한(접근성) 켜기" to Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
        "'다른 앱 위에 표시' 허용하기" to
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
        "사용 기록 접근 허용하기" to Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
    ).forEach { (text, intent) ->
        OutlinedButton(onClick = { context.startActivity(intent) }, modifier = Modifier.fillMaxWidth()) { Text(text) }
    }
}
