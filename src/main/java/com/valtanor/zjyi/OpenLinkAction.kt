/*
 * Zero-argument callable that, when invoked, hands the object's "link" field to onAnn as a string.
 */
package com.valtanor.zjyi

import org.json.JSONObject

class OpenLinkAction(val onAnn: (String) -> Unit, val a: JSONObject)
    : () -> Unit { override fun invoke() { onAnn(a.optString("link")) } }
