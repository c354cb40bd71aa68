package com.milaria.child.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Sets ChildHomeScreen, wrapped in MilaRiaChildTheme, as the Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MilaRiaChildTheme {
                ChildHomeScreen()
            }
        }
    }
}
