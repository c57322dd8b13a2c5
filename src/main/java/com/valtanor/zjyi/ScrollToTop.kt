/*
 * Animates a lazy list back to its first item.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.lazy.LazyListState

/**
 * Must run in a coroutine, and it suspends while the scroll animates.
 */
suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
