package com.valtanor.zjyi.stub

/** The stub server's shop paths (to be filled). */
fun shopRoutes(store: Store): List<Route> = emptyList()
