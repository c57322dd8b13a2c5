/*
 * Fetches and decodes a product image with the shared HTTP client; any exception yields null
 * instead of a bitmap.
 */
package com.valtanor.zjyi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.Request

fun loadProductImage(p: Product): Bitmap? {
    return try {
        // Values without an http prefix are appended to a fixed mall base.
        val url = if (p.image.startsWith("http")) p.image
            else "https://www.shop.example/mall/${p.image}"
        Api.client.newCall(Request.Builder().url(url).build()).execute()
            .use { it.body?.byteStream()?.let { s -> BitmapFactory.decodeStream(s) } }
    } catch (e: Exception) { null }
}
