/*
 * Builds a callback that speaks the given French phrase when invoked.
 */
package com.valtanor.zjyi

internal fun phraseSpeakAction(speakFr: (String) -> Unit, fr: String): () -> Unit = {
    speakFr(fr)
}
