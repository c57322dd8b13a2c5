/*
 * Renders one pager page as the product image at that page index, filling the page.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PagerScope.ProductImagePage(product: MallProduct, page: Int) {
    // Throws if page is outside the bounds of product.images.
    NetImage(product.images[page], Modifier.fillMaxSize())
}
