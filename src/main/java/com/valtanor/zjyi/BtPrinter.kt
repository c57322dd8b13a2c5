/*
 * Holds one RFCOMM socket to a Bluetooth receipt printer. connect opens it, print writes raw bytes
 * to it, and close drops it so that connect can be called again.
 */
package com.valtanor.zjyi

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID

/** 蓝牙小票机：串口（SPP）RFCOMM 连接，原样写 ESC/POS 字节。 */
class BtPrinter {
    private var socket: BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice): Boolean = try {
        // After a failed connect, close() clears the half-made socket, so a later print returns
        // false.
        socket = device.createRfcommSocketToServiceRecord(SPP).also { it.connect() }
        true
    } catch (e: Exception) { close(); false }

    fun print(bytes: ByteArray): Boolean = try {
        // Before a successful connect the socket is null; the !! then throws, and the catch turns
        // that into false.
        socket!!.outputStream.run { write(bytes); flush() }
        true
    } catch (e: Exception) { false }

    fun close() {
        try { socket?.close() } catch (e: Exception) { }
        socket = null
    }

    private companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
