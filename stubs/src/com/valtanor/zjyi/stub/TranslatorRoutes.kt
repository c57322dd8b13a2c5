package com.valtanor.zjyi.stub

/** The stub server's translator paths (to be filled). */
fun translatorRoutes(store: Store): List<Route> = emptyList()
