package com.valtanor.zjyi.stub

/** The stub server's mine paths (to be filled). */
fun mineRoutes(store: Store): List<Route> = emptyList()
