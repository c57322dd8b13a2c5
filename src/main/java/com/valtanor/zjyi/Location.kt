/*
 * Reads the newest last-known position across the enabled providers and writes it into Compose
 * state for the address form.
 */
package com.valtanor.zjyi

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.MutableState

class LocationFix(val lat: Double, val lng: Double, val acc: Float)

/** 当前位置（各定位源里最新的一次），没有权限或没有定位时为 null。 */
@SuppressLint("MissingPermission")
fun fetchLocation(ctx: Context): LocationFix? = try {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Only enabled providers are asked, the fix with the latest time wins, and having no fix gives
     * null. A missing permission throws, and the catch turns that into null.
     */
    lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        ?.let { LocationFix(it.latitude, it.longitude, it.accuracy) }
} catch (e: Exception) { null }

/** 定位并填 lat/lng 与提示文字；没拿到时坐标不变。 */
fun doLocate(ctx: Context, lat: MutableState<Double?>, lng: MutableState<Double?>, text: MutableState<String>) {
    val loc = fetchLocation(ctx)
    if (loc != null) {
        lat.value = loc.lat; lng.value = loc.lng
        // Accuracy is truncated to whole metres, so 12.7 m shows as 12.
        text.value = "📍 已定位：${loc.lat}, ${loc.lng}（精度约${loc.acc.toInt()}米）"
    } else text.value = "定位：没拿到，可以只填文字地址"
}
