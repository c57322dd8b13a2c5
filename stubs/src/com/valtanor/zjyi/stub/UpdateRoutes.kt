package com.valtanor.zjyi.stub

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

/**
 * The update host: the version JSON (settings.update_version_code of stubs/data.json, the app's
 * own code, so nothing is offered unless a test raises it) and the APK, which is the package the build links (target/resources.ap_, whose
 * manifest is this app's).
 */
fun updateRoutes(store: Store): List<Route> = listOf(
    Route("GET", "/native-version.json") { _, _ ->
        json(JSONObject().put("versionCode", store.settings.optInt("update_version_code"))
            .put("versionName", store.settings.optString("update_version_name"))
            .put("apkUrl", "https://updates.example/zjyi-update.apk")
            .put("notes", store.settings.optString("update_notes")))
    },
    Route("GET", "/zjyi-update.apk") { _, _ ->
        val apk = File("target/resources.ap_")
        if (!apk.exists()) fail(404, "no apk") else MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk.readBytes()))
    },
)
