/*
 * Drives device pairing from the UI and publishes the result as one state flow. pair checks a
 * six-character code and claims it through the repository. On success it uploads the inventory,
 * then starts policy enforcement and the foreground service, and only then marks the state paired.
 * Every change replaces the whole ChildUiState with a copy, so collectors see a consistent
 * snapshot.
 */
package com.milaria.child.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milaria.child.data.ChildRepository
import com.milaria.child.data.InventoryUploader
import com.milaria.child.enforcement.PolicyStore
import com.milaria.child.service.GuardForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChildViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChildRepository(app)
    /**
     * The paired flag is read from the repository only here; after that, only a successful pair
     * sets it.
     */
    private val _state = MutableStateFlow(ChildUiState(paired = repo.isPaired))
    val state: StateFlow<ChildUiState> = _state

    init {
        if (repo.isPaired) {
            // 이미 페어링돼 있으면 시작 시 inventory 업로드
            viewModelScope.launch { runCatching { uploadInventory() } }
        }
    }

    fun pair(code: String) {
        // Only the length is checked, so any six characters pass, for example "12ab56".
        if (code.length != 6) {
            _state.value = _state.value.copy(error = "6자리 코드를 입력하세요"); return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(pairing = true, error = null)
            // The device label comes from the state, so the claim sends the manufacturer and model
            // captured when the state was created.
            repo.claimPairingCode(code, _state.value.deviceModel).fold(
                onSuccess = { deviceId ->
                    // inventory 첫 업로드가 enforcement 시작 *전*
                    uploadInventory()
                    PolicyStore.start(getApplication(), deviceId)
                    GuardForegroundService.start(getApplication())
                    _state.value = _state.value.copy(paired = true, pairing = false)
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(pairing = false, error = e.localizedMessage ?: "페어링 실패")
                },
            )
        }
    }

    private suspend fun uploadInventory() {
        // Runs on the IO dispatcher and swallows any failure, so pairing still completes if the
        // upload throws.
        withContext(Dispatchers.IO) {
            // inventory 업로드. 실패해도 무시한다.
            runCatching { InventoryUploader.upload(getApplication()) }
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }
    fun deviceId() = repo.pairedDeviceId
}
