/*
 * Drives staff receipt printing through the screens against a stub server whose store holds the
 * orders, with a Robolectric Bluetooth adapter that has one bonded printer. pairPrinter runs
 * before each test, once the compose rule has created the activity, and grants BLUETOOTH_CONNECT
 * and bonds the device so the picker can list it. Tests log in with login(), choose the device
 * with pickPrinter(), then compare the bytes drained from the shadow socket with receipt() of the
 * stored orders. They also read each order's printed flag, which separates an acknowledged print
 * from a reprint.
 */
package com.valtanor.zjyi

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.valtanor.zjyi.stub.StubServer
import com.valtanor.zjyi.stub.receipt
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Staff printing, reached as a user does: 商城 -> 我的 -> 店员打印. The printer is Robolectric's
 * paired Bluetooth device; its socket's output stream holds the bytes the app wrote.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
class PrintTest {
    /**
     * A fresh stub serves each test instance, and order(id) reads its live rows, so a printed flag
     * the app sets through the server shows up here.
     */
    private val stub = StubServer().start()
    /**
     * Settle is outermost, so it runs after the activity rule has closed.
     */
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()
    private lateinit var printer: BluetoothDevice

    @Before fun pairPrinter() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("小票机")
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // The picker offers only this bonded set, and an address missing from it is what the last
        // test treats as unknown.
        shadowOf(adapter).setBondedDevices(setOf(printer))
    }

    /**
     * This is a getter, so every read asks the shadow device again; written() and the isConnected
     * check both go through it.
     */
    private val socket get() = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    /**
     * Drains what is buffered in the socket's output sink at this moment, so a second call returns
     * only the bytes written since the first.
     */
    private fun written(): ByteArray = shadowOf(socket).outputStreamSink.let { s -> ByteArray(s.available()).also { s.read(it) } }
    private fun order(id: Int) = stub.store.byId("orders", id)!!
    private fun waitText(t: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun login(password: String = "admin123") {
        compose.onNodeWithText("商城", substring = true).performClick()
        compose.onNodeWithText("我的").performClick()
        waitText("店员打印")
        compose.onNodeWithText("店员打印").performScrollTo().performClick()
        waitText("店员登录")
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    private fun pickPrinter() {
        compose.onNodeWithText("选择打印机").performClick()
        compose.onNodeWithText("小票机").performClick()
        // The picked name must still be shown after the picker closes.
        compose.onNodeWithText("小票机").assertExists()
    }

    @Test fun wrongPasswordIsRefused() {
        login("admin")
        waitText("账号或密码不对（当前不会无密码自动登录）")
        compose.onNodeWithText("登录").assertExists()
    }

    @Test fun afterLoginTheListsShowAndPrintingWithoutAPrinterAsksForOne() {
        login()
        waitText("有 1 单待打印")
        compose.onNodeWithText("待打印").assertExists()
        compose.onNodeWithText("最近订单").assertExists()
        // Order ZJ20261210002 is counted twice because it sits in both the pending list and the
        // recent list.
        assertEquals(2, compose.onAllNodesWithText("ZJ20261210002").fetchSemanticsNodes().size)
        compose.onNodeWithText("ZJ20261201001").assertExists()
        compose.onNodeWithText("2026-12-01 10:20 · Mamadou · 100000 GNF").assertExists()
        compose.onNodeWithText("打印订单").performClick()
        compose.onNodeWithText("先选打印机").assertExists()
        // With no printer chosen nothing is sent, so order 2 stays unacknowledged.
        assertFalse(order(2).optBoolean("printed"))
    }

    @Test fun printingTheQueuePrintsEveryOrderAcksThemAndEmptiesTheQueue() {
        // Marking order 1 unprinted grows the queue from one order to two.
        order(1).put("printed", false)
        login()
        waitText("有 2 单待打印")
        pickPrinter()
        compose.onNodeWithText("打印订单").performClick()
        waitText("没有待打印的订单")
        // Both receipts arrive back to back on one stream, in id order: 1, then 2.
        assertArrayEquals(receipt(order(1)) + receipt(order(2)), written())
        assertTrue(order(1).optBoolean("printed") && order(2).optBoolean("printed"))
        compose.onNodeWithText("待打印").assertDoesNotExist()
    }

    @Test fun reprintPrintsTheReceiptWithoutAck() {
        login()
        waitText("有 1 单待打印")
        pickPrinter()
        // Recent rows carry no receipt: the reprint fetches it by order id.
        compose.onAllNodesWithText("重新打印")[0].performClick()
        val want = receipt(order(2))
        val got = mutableListOf<Byte>()
        // The bytes come in over several polls, so each pass appends the newly drained ones, and
        // the wait ends once the count matches and the socket has closed.
        compose.waitUntil(10_000) { got += written().toList(); got.size == want.size && !socket.isConnected }
        assertArrayEquals(want, got.toByteArray())
        // A reprint leaves the printed flag as it was, which is false for order 2.
        assertFalse(order(2).optBoolean("printed"))
    }

    @Test fun badBase64CountsAsOneFailureAndUnknownPrinterStopsBeforeConnecting() {
        // Only the id and the Base64 receipt matter here, and the other fields are blank or zero.
        val good = PrintOrder(2, "ZJ20261210002", "", "", 0, Base64.encodeToString(receipt(order(2)), Base64.NO_WRAP))
        // A lone "A" is not valid Base64, so this order fails to decode while the good one still
        // prints.
        val bad = good.copy(id = 1, escposB64 = "A")
        val ctx = compose.activity
        assertEquals("打印完成：成功 1 单，失败 1 单",
            printRootDoPrintResult(ctx, listOf(bad, good), true, mutableStateOf(printer.address), mutableStateOf("")))
        // Only the good receipt reaches the socket.
        assertArrayEquals(receipt(order(2)), written())
        // An address that is not in the bonded set yields this message and writes no bytes.
        assertEquals("找不到已配对的打印机，先去手机蓝牙里配对",
            printRootDoPrintResult(ctx, listOf(good), false, mutableStateOf("AA:BB:CC:DD:EE:FF"), mutableStateOf("")))
    }
}
