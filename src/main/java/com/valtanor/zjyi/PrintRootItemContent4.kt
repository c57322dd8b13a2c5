/*
 * Renders one lazy-list row as a PrintOrder with a 「打印」 button, whose click handler comes from
 * printRootPrintAction and shares the screen's state holders for printer, status, busy flag,
 * token, queue and recent lists.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class PrintRootItemContent4(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val printerMac: MutableState<String>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val token: MutableState<String>,
    private val queue: MutableState<List<Any>>,
    private val recent: MutableState<List<Any>>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast assumes every entry in items is a PrintOrder; any other entry throws
        // ClassCastException.
        val order = items.get(index) as PrintOrder
        // Keyed on scope, context and order, so the handler is rebuilt only when one of these
        // changes.
        val onClick = remember(coroutineScope, context, order) {
            printRootPrintAction(
                order,
                coroutineScope,
                printerMac,
                status,
                busy,
                context,
                token,
                queue,
                recent
            )
        }
        PrintOrderRow(order, "打印", onClick)
    }
}
