package com.valtanor.zjyi.stub

/** The stub server's checkout paths (to be filled). */
fun checkoutRoutes(store: Store): List<Route> = emptyList()
