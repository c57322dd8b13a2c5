/*
 * Exposes the product list fetch as a suspend lambda run in a coroutine scope.
 */
package com.valtanor.zjyi

import kotlinx.coroutines.CoroutineScope

internal val mallStripAll: suspend CoroutineScope.() -> List<Product> = { Api.products() }
