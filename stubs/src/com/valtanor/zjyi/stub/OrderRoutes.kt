package com.valtanor.zjyi.stub

/** The stub server's order paths (to be filled). */
fun orderRoutes(store: Store): List<Route> = emptyList()
