/*
 * Bundles nine captured values into a function object that a lazy list builder can call with its
 * list scope; each call forwards them all, unchanged and in the same order, to LazyContent.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Fills a lazy list from the captured screen state.
class MallExtraListContent(
    private val data: Map<*, *>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val number: Int,
    private val text: String,
    private val action: () -> Unit,
    private val textState: MutableState<String>,
    private val otherTextState: MutableState<String>,
    private val itemsState: MutableState<List<JSONObject>>,
) : kotlin.jvm.functions.Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    /**
     * Runs on each call; the receiving scope is passed as the last argument.
     */
    override fun invoke(listScope: androidx.compose.foundation.lazy.LazyListScope) {
        LazyContent(data, context, scope, number, text, action, textState, otherTextState, itemsState, listScope)
    }
}
