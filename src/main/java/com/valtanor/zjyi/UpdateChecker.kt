/*
 * Checks on a background thread for a newer build by fetching a JSON document and comparing its
 * versionCode with the installed one, then shows a dialog at most once per remote version.
 * Choosing update first makes sure the app may install packages, sending the user to settings if
 * not. It then downloads the APK to the cache, checks that its package name matches this app, and
 * hands it to the system installer through a FileProvider URI. Failures during the check end
 * silently, while failures during download show a toast.
 */
package com.valtanor.zjyi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

/**
 * 静默查新版：拉取远端 /native-version.json（v=时间戳绕缓存），
 * versionCode 比本机新 → 弹窗“更新”→ 后台下载 APK → 系统安装器升级。
 * 同一新版本提示过一次（记 prefs）就不再弹；用户选“稍后”也算提示过。
 */
object UpdateChecker {

    fun check(activity: Activity) {
        thread {
            val body = try {
                // The timestamp query makes every request URL distinct, so no cache can serve an
                // old copy.
                val req = Request.Builder()
                    .url("https://updates.example/native-version.json?v=${System.currentTimeMillis()}")
                    .build()
                // A network error or a missing body ends the thread without any message.
                Api.client.newCall(req).execute().use { it.body?.string() }
            } catch (_: Exception) { return@thread } ?: return@thread

            val j = try { JSONObject(body) } catch (_: Exception) { return@thread }
            // A missing versionCode defaults to 0, which is never newer than a local code such as
            // 5, so no prompt appears.
            val remoteCode = j.optInt("versionCode", 0)
            val remoteName = j.optString("versionName", "")
            val apkUrl = j.optString("apkUrl", "")
            val notes = j.optString("notes", "")

            val localCode = currentCode(activity)
            if (remoteCode <= localCode || apkUrl.isEmpty()) return@thread

            try {
                val prefs = activity.getSharedPreferences("zjyi", Context.MODE_PRIVATE)
                // The code is stored before the dialog shows, so dismissing it or tapping later
                // still counts; with 42 stored, remote 42 is skipped and remote 43 prompts again.
                if (prefs.getInt("nativePromptedCode", 0) >= remoteCode) return@thread
                prefs.edit().putInt("nativePromptedCode", remoteCode).apply()

                activity.runOnUiThread {
                    // The activity may have finished while the request ran, and a dialog cannot be
                    // shown on it then.
                    if (activity.isFinishing) return@runOnUiThread
                    AlertDialog.Builder(activity)
                        .setTitle("有新版本 $remoteName")
                        .setMessage(if (notes.isNotEmpty()) notes else "新版本已发布，点更新下载安装。")
                        .setPositiveButton("更新") { _, _ -> downloadAndInstall(activity, apkUrl) }
                        .setNegativeButton("稍后", null)
                        .show()
                }
            } catch (_: Exception) {}
        }
    }

    private fun currentCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28; toInt keeps only its low 32 bits.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Exception) { 0 }

    private fun downloadAndInstall(activity: Activity, apkUrl: String) {
        // 8.0+ 需要用户允许“安装未知应用”，先检查，没权限就引导过去
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "请先允许安装未知应用，回来再点更新", Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"))
                )
            } catch (_: Exception) {}
            // Nothing is downloaded in this case; the user has to tap update again after granting
            // permission.
            return
        }
        Toast.makeText(activity, "正在下载新版本…", Toast.LENGTH_LONG).show()
        thread {
            try {
                val req = Request.Builder().url(apkUrl).build()
                // A fixed name means each download overwrites the previous APK.
                val apk = File(activity.cacheDir, "zjyi-update.apk")
                Api.client.newCall(req).execute().use { resp ->
                    val body = resp.body ?: return@thread
                    apk.outputStream().use { out -> body.byteStream().copyTo(out) }
                }
                // 只交给安装器本应用自己的包；同包名的升级由系统安装器核对签名一致
                val archive = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                // An unparsable file gives null archive info, which also fails this check and
                // leads to the failure toast.
                if (archive?.packageName != activity.packageName) {
                    apk.delete()
                    throw IllegalStateException("package mismatch")
                }
                // The authority must match a FileProvider declared for this package, or this call
                // throws.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
                val i = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the cached file through the content
                    // URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.runOnUiThread { activity.startActivity(i) }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "下载失败，请到下载链接手动安装", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
