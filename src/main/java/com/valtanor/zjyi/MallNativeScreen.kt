/*
 * Holds the mall screen's lists, flags, size bounds and callbacks. When invoked with a Compose
 * Composer and an Int, it forwards all of them to renderMallNativeScreen, followed by those two
 * values.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.Composer

class MallNativeScreen(
    private val categories: List<MallCategory>,
    private val banners: List<MallBanner>,
    private val featured: List<MallProduct>,
    private val selectedIndex: Int,
    private val title: String,
    private val showHeader: Boolean,
    private val items: List<Any>,
    private val tags: List<String>,
    private val orders: List<MallOrder>,
    private val columns: Int,
    private val onItemClick: (Any) -> Unit,
    private val onTagClick: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onSort: (String) -> Unit,
    private val onFilter: (String) -> Unit,
    private val minSize: Int,
    private val maxSize: Int
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 pass through unchanged as the last two arguments. The fields are fixed at
     * construction, so changed data or callbacks need a new instance.
     */
    override fun invoke(p1: Composer, p2: Int) {
        renderMallNativeScreen(
            categories,
            banners,
            featured,
            selectedIndex,
            title,
            showHeader,
            items,
            tags,
            orders,
            columns,
            onItemClick,
            onTagClick,
            onBack,
            onSearch,
            onSort,
            onFilter,
            minSize,
            maxSize,
            p1,
            p2
        )
    }
}
