/*
 * Reads the current token value and asks PrintApi for the queue.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState

internal fun printRootRefreshQueue(token: MutableState<String>) = PrintApi.queue(token.value)
