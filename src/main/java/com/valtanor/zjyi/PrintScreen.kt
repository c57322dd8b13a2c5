/*
 * A Compose screen for staff receipt printing. It shows a login form until a token exists, then
 * shows a paired-Bluetooth printer picker and lists of pending and recent orders, each row with a
 * print button. The token, account, printer address and printer name are saved in the "zjyi"
 * preferences and read into remembered state on first composition. Setting the token triggers the
 * LaunchedEffect, which checks Bluetooth permission and reloads both lists. Each print runs on the
 * IO dispatcher with the busy flag set, shows the returned text in msg, and then reloads the
 * lists.
 */
package com.valtanor.zjyi

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 店员打印小票：登录 → 选蓝牙打印机 → 列出待打印订单 → 打印小票。
 */

@SuppressLint("MissingPermission")
private fun btAdapter(ctx: Context): BluetoothAdapter? =
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

/**
 * Returns an empty list when there is no BluetoothManager or adapter, when the adapter is off, or
 * when reading bonded devices throws. A null bonded set also becomes an empty list.
 */
@SuppressLint("MissingPermission")
fun pairedPrinters(ctx: Context): List<BluetoothDevice> {
    val a = btAdapter(ctx) ?: return emptyList()
    if (!a.isEnabled) return emptyList()
    return try { a.bondedDevices?.toList().orEmpty() } catch (e: Exception) { emptyList() }
}

@Composable
fun PrintRoot(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("zjyi", Context.MODE_PRIVATE) }

    // An empty token means logged out. It decides which branch of the column is composed, and it
    // keys the LaunchedEffect below.
    var token by remember { mutableStateOf(prefs.getString("print_token", "") ?: "") }
    // Defaults to "admin" when no account has been saved yet.
    var account by remember { mutableStateOf(prefs.getString("print_user", "admin") ?: "admin") }
    // The password is only held in memory and is never written to preferences.
    var passwd by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // An empty mac means no printer is chosen, and doPrint stops with a message in that case.
    var mac by remember { mutableStateOf(prefs.getString("print_mac", "") ?: "") }
    var pname by remember { mutableStateOf(prefs.getString("print_name", "") ?: "") }
    var showPick by remember { mutableStateOf(false) }
    var queue by remember { mutableStateOf<List<PrintOrder>>(emptyList()) }
    var recent by remember { mutableStateOf<List<PrintOrder>>(emptyList()) }

    // If the permission is granted, this loads the paired devices. If it is denied, only the
    // message changes and devices keeps its old value.
    val btPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { g ->
        if (g) devices = pairedPrinters(ctx) else msg = "没给蓝牙权限，连不上打印机"
    }
    // On API 31 (S) and above, BLUETOOTH_CONNECT must be granted at runtime, so the request is
    // launched and devices is filled later by the callback. Below S, the devices are read at once.
    fun ensureBt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            btPermLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else devices = pairedPrinters(ctx)
    }

    // Does nothing while logged out. The queue and recent fetches run one after another. A null
    // queue counts as failure and leaves both lists unchanged. The recent list is applied only
    // when the queue fetch succeeds.
    fun refresh() {
        if (token.isEmpty()) return
        scope.launch {
            busy = true
            // Each call gets a fresh state object holding the token value current at launch time.
            val q = withContext(Dispatchers.IO) { printRootRefreshQueue(mutableStateOf(token)) }
            val r = withContext(Dispatchers.IO) { printRootRecentOrders(mutableStateOf(token)) }
            busy = false
            if (q == null) msg = "拉取失败，登录可能过期，请退出重登"
            else { queue = q; recent = r; msg = if (q.isEmpty()) "没有待打印的订单" else "有 ${q.size} 单待打印" }
        }
    }
    // ackAfter is true only for the whole-queue button. The single-order buttons pass false. The
    // returned string is shown as-is, and refresh runs afterwards so the lists match the server.
    fun doPrint(list: List<PrintOrder>, ackAfter: Boolean) {
        if (mac.isEmpty()) { msg = "先选打印机"; return }
        if (list.isEmpty()) { msg = "没有要打印的订单"; return }
        scope.launch {
            busy = true
            val res = withContext(Dispatchers.IO) { printRootDoPrintResult(ctx, list, ackAfter, mutableStateOf(mac), mutableStateOf(token)) }
            busy = false
            msg = res
            refresh()
        }
    }

    // Runs on first composition when a saved token exists, and again whenever the token changes.
    // After logout the token is empty, so nothing happens.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) { ensureBt(); refresh() }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", fontSize = 15.sp, modifier = Modifier.clickable { onBack() }.padding(end = 12.dp))
            Text("打印小票", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            if (token.isNotEmpty())
                // Logging out removes only the saved token and clears both lists. The account and
                // the chosen printer stay stored.
                Text("退出登录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                    modifier = Modifier.clickable { prefs.edit().remove("print_token").apply(); token = ""; queue = emptyList(); recent = emptyList() })
        }
        if (msg.isNotEmpty()) Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))

        // With no token, only the login form is composed. The printer picker dialog below the
        // column is still evaluated.
        if (token.isEmpty()) {
            // ── 登录 ──
            Text("店员登录（管理员账号）", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            OutlinedTextField(value = account, onValueChange = { account = it }, label = { Text("账号") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
            OutlinedTextField(value = passwd, onValueChange = { passwd = it }, label = { Text("密码") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp))
            Button(modifier = Modifier.fillMaxWidth(), enabled = !busy, onClick = {
                scope.launch {
                    busy = true
                    // The account is trimmed, but the password is sent exactly as typed. A null
                    // result is treated as a failed login, and the token is left empty.
                    val t = withContext(Dispatchers.IO) { PrintEngine.login(account.trim(), passwd) }
                    busy = false
                    if (t == null) { msg = "账号或密码不对（当前不会无密码自动登录）" }
                    else { token = t; prefs.edit().putString("print_token", t).putString("print_user", account.trim()).apply(); msg = "已登录" }
                }
            }) { Text("登录") }
            // Ends the Column lambda early so that none of the logged-in controls are composed.
            return@Column
        }

        // ── 已登录：选打印机 + 订单列表 ──
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("打印机", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // Shows "not chosen" whenever the saved name is empty. This also happens for a
                // device picked with a null name, even though mac is set.
                Text(if (pname.isEmpty()) "还没选" else pname, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // The permission request is asynchronous. The dialog can open before devices is
            // filled, and then recomposes when the callback updates the list.
            OutlinedButton(onClick = { ensureBt(); showPick = true }) { Text("选择打印机") }
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Prints the whole queue. It is disabled while busy or when the queue is empty.
            Button(onClick = { doPrint(queue, ackAfter = true) }, enabled = !busy && queue.isNotEmpty()) { Text("打印订单") }
            OutlinedButton(onClick = { refresh() }, enabled = !busy) { Text("刷新") }
        }
        // weight(1f) makes the list take the height left below the header rows so it can scroll.
        LazyColumn(Modifier.weight(1f)) {
            if (queue.isNotEmpty()) {
                item { Text("待打印", fontWeight = FontWeight.Bold) }
                items(queue) { o ->
                    PrintOrderRow(o, "打印") { doPrint(listOf(o), ackAfter = false) }
                }
            }
            if (recent.isNotEmpty()) {
                item { Text("最近订单", fontWeight = FontWeight.Bold) }
                items(recent) { o ->
                    PrintOrderRow(o, "重新打印") { doPrint(listOf(o), ackAfter = false) }
                }
            }
        }
    }

    // Choosing a device saves its address and name both in state and in preferences. A null name
    // is stored as an empty string, and the button label falls back to the address.
    if (showPick) {
        AlertDialog(onDismissRequest = { showPick = false },
            confirmButton = { TextButton(onClick = { showPick = false }) { Text("取消") } },
            title = { Text("选择打印机") },
            text = {
                if (devices.isEmpty()) Text("没找到已配对的蓝牙设备。先打开手机「设置 → 蓝牙」，把小票机配对好，再回来选。")
                else LazyColumn {
                    items(devices) { d ->
                        TextButton(onClick = {
                            @SuppressLint("MissingPermission") run {
                                mac = d.address; pname = d.name ?: ""
                                prefs.edit().putString("print_mac", d.address).putString("print_name", d.name ?: "").apply()
                            }
                            showPick = false
                        }) { Text(d.name ?: d.address) }
                    }
                }
            })
    }
}

@Composable
fun PrintOrderRow(o: PrintOrder, btnText: String, onPrint: () -> Unit) {
    val box = RoundedCornerShape(10.dp)
    Surface(shape = box, color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(o.orderNo, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Turns a timestamp of the form yyyy-MM-ddTHH:mm:ss into "yyyy-MM-dd HH:mm" by
                // swapping T for a space and keeping 16 characters. Shorter strings are kept
                // whole.
                Text("${o.createdAt.replace("T", " ").take(16)} · ${o.customerName} · ${o.totalGnf} GNF",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            OutlinedButton(onClick = onPrint) { Text(btnText) }
        }
    }
}
