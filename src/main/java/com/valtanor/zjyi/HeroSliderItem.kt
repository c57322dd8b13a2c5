/*
 * Wraps HeroSlider as a lazy-list item, passing the promo objects and the onAnn callback straight
 * through.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.HeroSliderItem(promos: List<JSONObject>, onAnn: (String) -> Unit) {
    HeroSlider(promos, onAnn)
}
