package com.valtanor.zjyi.stub

/** The stub server's print paths (to be filled). */
fun printRoutes(store: Store): List<Route> = emptyList()
