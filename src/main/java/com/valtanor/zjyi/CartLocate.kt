/*
 * Suspending cart helper that passes the context and the coordinate and location-text states
 * unchanged to doLocate.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.locateCart(
    ctx: Context,
    coLat: MutableState<Double?>,
    coLng: MutableState<Double?>,
    locText: MutableState<String>,
) {
    doLocate(ctx, coLat, coLng, locText)
}
