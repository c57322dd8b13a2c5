/*
 * Exposes the category grid as a lazy-list item by forwarding all three arguments to CatGrid
 * unchanged.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.CategoryGridItem(cats: List<MallCategory>, activeCat: Int, onCat: (Int?) -> Unit) {
    CatGrid(cats, activeCat, onCat)
}
