/*
 * Renders the expanded detail card for one mall product inside a lazy list item: an image header
 * with a close button, then name, price, info rows, descriptions, extra images, a quantity stepper
 * with a running total, and a reviews block. The caller supplies already-derived display values
 * (name, origin, cleaned description, sold-out and made flags, quantity cap) and owns the quantity
 * state, which this card both reads and writes, so the chosen quantity survives outside it.
 * Invoking the instance with the item scope emits the whole layout.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ProductDetailItem(
    private val product: MallProduct,
    private val onClose: () -> Unit,
    private val made: Boolean,
    private val origin: String,
    private val soldOut: Boolean,
    private val cleanDesc: String,
    private val name: String,
    private val qtyCap: Int,
    private val qty: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box {
            // A swipeable pager with dot indicators is used only when there are at least two
            // images; with one image, or none, a single static image is shown, given an empty
            // string when the list is empty.
            if (product.images.size > 1) {
                val pager = rememberPagerState(pageCount = { product.images.size })
                Column {
                    HorizontalPager(pager, Modifier.fillMaxWidth().aspectRatio(1f)) { page -> ProductImagePage(product, page) }
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center) {
                        for (i in 0 until product.images.size) {
                            // The dot for the current page is drawn larger (8dp against 6dp) and
                            // in the accent colour, so with three images on page 1 only the middle
                            // dot is enlarged.
                            Box(Modifier.padding(horizontal = 3.dp).size(if (i == pager.currentPage) 8.dp else 6.dp).clip(CircleShape).background(if (i == pager.currentPage) mallAccent else Color(0xFFD8C9B8)))
                        }
                    }
                }
            } else {
                NetImage(product.images.firstOrNull() ?: "", Modifier.fillMaxWidth().aspectRatio(1f))
            }
            // Declared last in the Box so it is drawn over the top-end corner of the image header.
            Text("✕", Modifier.align(Alignment.TopEnd).padding(10.dp).clip(CircleShape).background(Color(0x66000000)).clickable { onClose() }.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, fontSize = 18.sp)
        }
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill = false lets a long name shrink and wrap instead of pushing
                // the badge off the row, while a short name keeps its natural width.
                Text(name, Modifier.weight(1f, fill = false), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (made) Text("现做", Modifier.padding(start = 6.dp).clip(RoundedCornerShape(999.dp)).background(mallGreenBg).padding(horizontal = 8.dp, vertical = 3.dp), color = mallGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            if (product.nameFr.isNotBlank()) Text(product.nameFr, color = Color.Gray, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(priceText(product), color = mallAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                val mp = product.memberPriceGnf
                // The member price is shown only when it is set, positive and strictly below the
                // regular price: 90000 against 100000 shows the tag, while 100000 against 100000
                // hides it.
                if (mp != null && mp > 0 && mp < product.priceGnf) Text("会员价 " + fmtGnf(mp), Modifier.padding(start = 8.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xFFFFEEE6)).padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFFA8552E), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // This row appears only for an exact match on this category name.
            if (product.categoryName == "豆制品") DetailInfoRow("品牌", "福瑞祥")
            if (made) DetailInfoRow("制作", "现做（下单后制作）")
            if (origin.isNotBlank()) DetailInfoRow("产地", origin)
            if (product.unit.isNotBlank()) DetailInfoRow("计价", "每" + product.unit)
            // When sold out, the row shows the sold-out text instead of the stock count, and the
            // soldOut flag is also passed to DetailInfoRow.
            DetailInfoRow("库存", if (soldOut) "已售罄" else product.stock.toString(), soldOut)
            DetailInfoRow("配送", "满 100万 GNF 免配送费 · 送货上门")
            if (cleanDesc.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text("商品介绍", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(cleanDesc, color = Color(0xFF444444), fontSize = 13.sp)
            }
            // descFr is shown whenever it is non-blank, even when the cleaned description and its
            // heading are hidden.
            if (product.descFr.isNotBlank()) Text(product.descFr, color = Color.Gray, fontSize = 12.sp)
            if (product.images.size > 1) {
                Spacer(Modifier.height(12.dp))
                Text("菜品参考", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // drop(1) skips the first image, which already leads the header; the rest are also
                // listed here below the text.
                for (img in product.images.drop(1)) {
                    NetImage(img, Modifier.fillMaxWidth().aspectRatio(4f / 3f).padding(top = 8.dp))
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("数量", fontSize = 14.sp)
                Spacer(Modifier.width(12.dp))
                // The lambda re-checks the bound, so the decrement itself never takes the shared
                // quantity below 1, whatever QtyBtn does with its enabled flag.
                QtyBtn("−", qty.intValue > 1) { if (qty.intValue > 1) qty.intValue = qty.intValue - 1 }
                Text(qty.intValue.toString(), Modifier.padding(horizontal = 14.dp), fontSize = 16.sp)
                // The quantity is capped at qtyCap; if qtyCap is 1 or less, the plus button starts
                // disabled.
                QtyBtn("＋", qty.intValue < qtyCap) { if (qty.intValue < qtyCap) qty.intValue = qty.intValue + 1 }
                Spacer(Modifier.width(16.dp))
                // The total is unit price times quantity, so 150000 × 3 passes 450000 to fmtGnf; a
                // price of zero or less shows the locked-price text instead.
                Text("合计 " + if (product.priceGnf > 0) fmtGnf(product.priceGnf * qty.intValue) else "价格未解锁", color = mallAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Text("微信支付还没开通：要先办好微信支付商户号，配好后才能真正付款。", color = Color.Gray, fontSize = 11.sp)
            // 评价区
            val prefs = LocalContext.current.getSharedPreferences("zjyi_mall", Context.MODE_PRIVATE)
            // A missing phone becomes an empty string before it is handed to the reviews block.
            val myPhone = prefs.getString("phone", "") ?: ""
            ReviewsSection(product.id, myPhone)
            Spacer(Modifier.height(24.dp))
        }
    }
}
