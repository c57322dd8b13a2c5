/*
 * Sets the shared loadFailed flag to true when a finished page has no global L, or when the main
 * document itself fails to load; nothing here ever clears the flag.
 */
package com.valtanor.zjyi

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class MapPickerWebViewClient(
    private val loadFailed: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        view?.evaluateJavascript("typeof L") { typeResult ->
            if (typeResult == "\"undefined\"") {
                loadFailed.value = true
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            loadFailed.value = true
        }
    }
}
