/*
 * Starts the app. onCreate runs the update check and then sets a Compose tree whose root switches
 * between the translator, the mall and the staff print page according to a saved string.
 */
package com.valtanor.zjyi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** 入口：翻译页、商城、店员打印三者之一；启动时静默查新版。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation of the activity, including recreation.
        UpdateChecker.check(this)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) { ZjyiApp() }
            }
        }
    }
}

@Composable
private fun ZjyiApp() {
    // rememberSaveable keeps the current page across activity recreation. Any value other than
    // shop or print shows the translator.
    var screen by rememberSaveable { mutableStateOf("translator") }
    when (screen) {
        "shop" -> MallScreen(onBack = { screen = "translator" }, onStaff = { screen = "print" })
        "print" -> PrintRoot(onBack = { screen = "shop" })
        else -> TranslatorScreen(onOpenShop = { screen = "shop" })
    }
}
