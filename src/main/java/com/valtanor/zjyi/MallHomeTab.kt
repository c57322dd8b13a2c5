/*
 * Shows the mall home tab. One effect loads the categories, promos, announcements and featured
 * products once, and another reloads the product grid whenever the chosen category or the search
 * text changes. Quick add and the detail page both go through MallCart.add with a cap of at most
 * 99 and the stock. Buy-now sets the cart's buy-now item and checkout flag before switching tabs.
 * While a product is open, its detail page replaces the whole tab.
 */
package com.valtanor.zjyi

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** GET path，取回复里 key 数组的各行；网络出错时为空。 */
private suspend fun mallRows(path: String, key: String): List<JSONObject> = try {
    // Any exception, including a failed network call, yields an empty list, so the matching
    // section simply stays empty.
    rows(MallApi.get(path), key)
} catch (e: Exception) { emptyList() }

/** 商城「首页」页签：搜索、活动轮播、公告、分类宫格、精选、商品网格（快速加购）、回到顶部；点商品看详情。 */
@Composable
fun MallHomeTab(cart: MallCart, onGoCart: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var cats by remember { mutableStateOf(listOf<MallCategory>()) }
    var promos by remember { mutableStateOf(listOf<JSONObject>()) }
    var anns by remember { mutableStateOf(listOf<JSONObject>()) }
    var featured by remember { mutableStateOf(listOf<MallProduct>()) }
    var products by remember { mutableStateOf<List<MallProduct>?>(null) }
    var activeCat by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<MallProduct?>(null) }

    LaunchedEffect(Unit) {
        // The four loads run one after another. A failed one leaves only its own section empty.
        cats = mallRows("/api/mall/categories", "categories").map { MallCategory(it.optInt("id"), it.optString("name_zh")) }
        promos = mallRows("/api/mall/promos", "promos")
        anns = mallRows("/api/mall/announcements", "announcements")
        // Featured items are picked from the full product list by their featured flag.
        featured = mallRows("/api/mall/products", "products").filter { it.optBoolean("featured") }.map(::mallProductOf)
    }
    LaunchedEffect(activeCat, query) {
        // A change to either key cancels the running load and starts a new one, so fast typing
        // keeps only the latest query. Category 0 stands for all categories.
        products = mallRows("/api/mall/products?category_id=$activeCat&q=" + enc(query.trim()), "products").map(::mallProductOf)
    }
    // 活动、公告的链接用浏览器打开；没有链接的不动
    val openLink: (String) -> Unit = { link -> if (link.isNotBlank()) ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    // Adds one piece, capped at min(99, stock). For example, with a stock of 3 and 3 already in
    // the cart, the quantity stays at 3.
    val quickAdd: (MallProduct) -> Unit = { p ->
        cart.add(p.id.toString(), 1, minOf(99, p.stock))
        Toast.makeText(ctx, "已加入购物车", Toast.LENGTH_SHORT).show()
    }

    val p = open
    // The detail page replaces the tab. Closing it clears open, and the list shows again.
    if (p != null) { ProductDetail(p, cart, { open = null }, onGoCart); return }
    Column(Modifier.fillMaxSize()) {
        MallInput(query, { query = it }, "搜索商品（中文或法文名）", Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(12.dp, 12.dp, 12.dp, 72.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (promos.isNotEmpty()) item { HeroSliderItem(promos, openLink) }
                items(anns.size) { i -> ShopItemContent(anns, i) { a -> OpenLinkAction(openLink, a)() } }
                // CatGrid reports null for all, which maps back to category 0.
                item { CategoryGridItem(cats, activeCat) { activeCat = it ?: 0 } }
                if (featured.isNotEmpty()) item {
                    Text("精选推荐", color = mallText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    FeaturedRowItem(featured) { open = it }
                }
                // products is null before the first load, so the empty text shows only after a
                // load returns nothing.
                if (products?.isEmpty() == true) item { EmptyShopText(activeCat, query) }
                // Each row holds two cards, so 5 products give 3 rows, the last of them holding
                // one card.
                val rows = products.orEmpty().chunked(2)
                // Each row is keyed by the id of its first product.
                items(rows.size, MallShopItemsKeyAt({ ((it as List<*>)[0] as MallProduct).id }, rows),
                    MallShopItemsContentTypeAt(MallShopItemsNullContentType, rows)) { i ->
                    with(MallShopItemsRow(rows, 2, { open = it }, quickAdd)) { invoke(i) }
                }
            }
            // The button appears once the first item has scrolled out of view.
            if (listState.firstVisibleItemIndex > 0) Image(painterResource(R.drawable.ic_arrow_up), "回到顶部",
                Modifier.align(Alignment.BottomEnd).padding(16.dp).size(44.dp).clip(CircleShape).background(Color.White)
                    .clickable { scope.launch { scrollToTop(listState) } }.padding(10.dp))
        }
    }
}

/** 商品详情：重新取一次商品（库存最新），数量 1..min(99, 库存)，加入购物车 / 立即购买。 */
@Composable
private fun ProductDetail(p0: MallProduct, cart: MallCart, onClose: () -> Unit, onGoCart: () -> Unit) {
    val ctx = LocalContext.current
    // The state is keyed by id, so opening another product starts from that product's data.
    var p by remember(p0.id) { mutableStateOf(p0) }
    LaunchedEffect(p0.id) {
        // A failed refetch keeps the product that was passed in.
        try { p = mallProductOf(MallApi.get("/api/mall/products/${p0.id}").getJSONObject("product")) } catch (e: Exception) { }
    }
    // The quantity resets to 1 for each product.
    val qty = remember(p0.id) { mutableIntStateOf(1) }
    // When stock is 0 or less, both buttons below are disabled.
    val qtyCap = minOf(99, p.stock)
    val soldOut = p.stock <= 0
    // 介绍里的「现做」「产地：…」单独成行，其余是介绍正文
    val origin = Regex("产地[:：]\\s*(\\S+)").find(p.descZh)
    val cleanDesc = p.descZh.replace("现做", "").replace(origin?.value ?: "", "").trim()
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f)) {
            item { ProductDetailItem(p, onClose, p.descZh.contains("现做"), origin?.groupValues?.get(1) ?: "", soldOut, cleanDesc, p.nameZh.ifBlank { p.nameFr }, qtyCap, qty)(this) }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostBtn("加入购物车", Modifier.weight(1f), enabled = !soldOut) {
                // Adds the chosen quantity on top of any row already there, capped at qtyCap.
                cart.add(p.id.toString(), qty.intValue, qtyCap)
                Toast.makeText(ctx, "已加入购物车", Toast.LENGTH_SHORT).show()
            }
            PrimaryBtn("立即购买", Modifier.weight(1f), enabled = !soldOut) {
                // The buy-now item is kept apart from the cart rows and is never saved to prefs.
                // Setting checkout then makes the cart tab open straight into checkout.
                cart.buyNow = CartItem(p.id.toString(), qty.intValue)
                cart.checkout.value = true
                onGoCart()
            }
        }
    }
}

/** 活动轮播：一页一个活动，点一下打开它的链接。 */
@Composable
fun HeroSlider(promos: List<JSONObject>, onAnn: (String) -> Unit) {
    // pageCount is a lambda, so the pager follows a changed promo list.
    HorizontalPager(rememberPagerState(pageCount = { promos.size }), pageSpacing = 10.dp) { i ->
        val a = promos[i]
        Column(Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(16.dp)).background(mallAccent)
            .clickable(onClick = OpenLinkAction(onAnn, a)).padding(16.dp)) {
            if (a.optString("tag").isNotBlank()) Text(a.optString("tag"), color = Color.White, fontSize = 11.sp)
            Text(a.optString("title"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(a.optString("subtitle"), color = Color.White, fontSize = 13.sp)
        }
    }
}

/** 分类宫格（每行 5 格，第一格「全部」）；点「全部」或再点已选的分类回到全部（onCat(null)）。 */
@Composable
fun CatGrid(cats: List<MallCategory>, activeCat: Int, onCat: (Int?) -> Unit) {
    val icons = mapOf("日用" to R.drawable.ic_cat_riyong, "零食" to R.drawable.ic_cat_lingshi,
        "熟食" to R.drawable.ic_cat_shushi, "办公" to R.drawable.ic_cat_bangong)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(vertical = 6.dp)) {
        (listOf(MallCategory(0, "全部")) + cats).chunked(5).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { c ->
                    Column(Modifier.weight(1f).clickable { onCat(if (c.id == 0 || c.id == activeCat) null else c.id) }.padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        // Icons are chosen by Chinese name, and any other name gets the grid icon.
                        Image(painterResource(icons[c.nameZh] ?: R.drawable.ic_grid), null, Modifier.size(36.dp))
                        Text(c.nameZh, color = if (c.id == activeCat) mallAccent else mallText, fontSize = 12.sp)
                    }
                }
                // Pads a short last row so that its cells keep the width of cells in a full row.
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 精选卡片：图、名、价。 */
@Composable
fun FeaturedCard(product: MallProduct, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(14.dp))
        .clickable(onClick = onClick).padding(10.dp)) {
        NetImage(product.images.firstOrNull() ?: "", Modifier.fillMaxWidth().aspectRatio(1.6f))
        Text(product.nameZh, color = mallText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(priceText(product), color = mallAccent, fontSize = 13.sp)
    }
}

/** 网格里的商品卡片：点开看详情；「＋」加一件进购物车，售罄的不能加。 */
@Composable
fun ProductCard(p: MallProduct, modifier: Modifier, onOpen: (MallProduct) -> Unit, onQuickAdd: (MallProduct) -> Unit) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(14.dp))
        .clickable { onOpen(p) }.padding(10.dp)) {
        NetImage(p.images.firstOrNull() ?: "", Modifier.fillMaxWidth().aspectRatio(1f))
        Text(p.nameZh, color = mallText, fontSize = 14.sp, maxLines = 2)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(priceText(p), Modifier.weight(1f), color = mallAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Sold-out items show a label in place of the add button.
            if (p.stock > 0) QtyBtn("＋") { onQuickAdd(p) } else Text("已售罄", color = mallMuted, fontSize = 11.sp)
        }
    }
}
