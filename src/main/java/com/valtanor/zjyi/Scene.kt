/*
 * Pairs a title with an ordered list of two-string entries.
 */
package com.valtanor.zjyi

data class Scene(val title: String, val list: List<Pair<String, String>>)
