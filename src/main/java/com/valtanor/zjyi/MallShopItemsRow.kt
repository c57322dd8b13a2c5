/*
 * Draws one precomputed row of product cards inside a lazy list item. Each card and each padding
 * spacer gets equal weight, so the columns line up across rows.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MallShopItemsRow(
    private val items: List<List<MallProduct>>,
    private val cols: Int,
    private val onOpen: (MallProduct) -> Unit,
    private val onQuickAdd: (MallProduct) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // The index must fall within items, or the list lookup throws.
        val row = items[i]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With cols 3 and a two-card row, one spacer is added, so each card still gets a third
            // of the width left after the gaps.
            row.forEach { p ->
                ProductCard(
                    p,
                    Modifier.weight(1f),
                    onOpen,
                    onQuickAdd,
                )
            }
            // Fill the rest of a short last row so cards keep equal widths
            repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
