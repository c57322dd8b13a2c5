/*
 * Prints each given order on the paired Bluetooth printer whose address equals printerMac, then
 * closes the connection and returns a summary of successful and failed counts.
 */
package com.valtanor.zjyi

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState

/** 队列页：走 ESC/POS 直打本机打印机；打印成功可回传已打印。 */
internal fun printRootDoPrintResult(
    context: Context,
    orders: List<PrintOrder>,
    ack: Boolean,
    printerMac: MutableState<String>,
    token: MutableState<String>
): String {
    val device = pairedPrinters(context).firstOrNull { it.address == printerMac.value }
        ?: return "找不到已配对的打印机，先去手机蓝牙里配对"
    val printer = BtPrinter()
    if (!printer.connect(device)) return "连不上打印机（打印机开机了吗？）"
    var ok = 0; var fail = 0
    for (order in orders) {
        // Embedded Base64 ESC/POS bytes are used when present, otherwise the bytes are fetched by
        // order id; a decode error or null counts as a failure.
        val bytes = if (order.escposB64.isNotEmpty()) {
            try { Base64.decode(order.escposB64, Base64.DEFAULT) } catch (e: Exception) { null }
        } else PrintApi.orderEscpos(token.value, order.id)
        if (bytes == null) { fail++; continue }
        // The ack is sent only after a successful print and only when ack is true.
        if (printer.print(bytes)) { ok++; if (ack) PrintApi.ack(token.value, order.id) } else fail++
    }
    printer.close()
    return "打印完成：成功 $ok 单" + if (fail > 0) "，失败 $fail 单" else ""
}
