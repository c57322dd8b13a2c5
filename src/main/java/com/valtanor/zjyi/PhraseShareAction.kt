/*
 * Builds a callback that shares the given phrase as French voice.
 */
package com.valtanor.zjyi

internal fun phraseShareAction(shareVoice: (String, String) -> Unit, fr: String): () -> Unit = {
    shareVoice(fr, "fr")
}
