package ru.pelrivex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The activity only hosts the PelriVexApp composable, which holds the whole UI.
            PelriVexApp()
        }
    }
}
