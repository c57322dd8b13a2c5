/*
 * Tries the device location for a new address, storing the coordinates and writing a status line
 * for the form.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.runtime.MutableState

// 新建地址：尝试取当前定位，填 lat/lng
suspend fun naPermFetchLocation(
                ctx: Context,
                naLat: MutableState<Double?>,
                naLng: MutableState<Double?>,
                naLocText: MutableState<String?>
            ) {
                val loc = fetchLocation(ctx)
                // On a null location, lat and lng keep their earlier values and only the text
                // changes.
                if (loc != null) {
                    naLat.value = loc.lat; naLng.value = loc.lng
                    naLocText.value = "定位：${loc.lat}, ${loc.lng}（精度约${loc.acc.toInt()}米）"
                } else naLocText.value = "定位：没拿到，可以只填文字地址"
            }
