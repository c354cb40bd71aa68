/*
 * Immutable screen state for pairing progress, errors and the device label sent on pairing.
 */
package com.milaria.child.ui

import android.os.Build

data class ChildUiState(
    val paired: Boolean = false,
    val pairing: Boolean = false,
    val error: String? = null,
    val deviceModel: String = Build.MANUFACTURER + " " + Build.MODEL,
)
