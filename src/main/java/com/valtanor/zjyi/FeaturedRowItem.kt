/*
 * Lays out featured products side by side in one lazy list slot, with 10dp gaps, and reports which
 * card was tapped through onOpen. The caller decides how many products go into one row.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FeaturedRowItem(
    featured: List<MallProduct>,
    onOpen: (MallProduct) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each card gets weight 1f, so the width left after the gaps is split evenly. Three
        // products give each card a third of that width. An empty list draws an empty row.
        featured.forEach { product ->
            FeaturedCard(product = product, modifier = Modifier.weight(1f)) {
                onOpen(product)
            }
        }
    }
}
