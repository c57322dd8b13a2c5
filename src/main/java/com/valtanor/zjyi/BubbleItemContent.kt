package com.valtanor.zjyi

import android.app.Activity
import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BubbleItemContent(
    private val items: List<Bubble>,
    private val tts: TtsPlayer,
    private val speak: (Bubble, View, TtsPlayer) -> Unit,
    private val shareVoice: (Activity, String) -> Unit
) {

    // Item content of the bubble list: shows the bubble at the given index.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, so the lazy list's item count has to match this
        // list, or the lookup throws.
        val bubble = items[index]
        BubbleView(
            bubble,
            tts,
            speak,
            shareVoice
        )
    }

}
