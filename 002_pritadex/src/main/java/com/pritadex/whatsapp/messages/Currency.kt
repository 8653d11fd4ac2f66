/*
 * Builds the JSON for a currency parameter: the base type entry plus a nested currency object
 * holding the fallback text, code and amount_1000.
 */
package com.pritadex.whatsapp.messages

import org.json.simple.JSONObject

class Currency(val amount_1000: Int, val text: String, val code: String = "BRL") : Parameter("currency", text) {
    override fun getJSON(): JSONObject {
        val json = super.getJSON()
        val jcurrency = JSONObject()
        json["currency"] = jcurrency
        jcurrency["fallback_value"] = fallback
        jcurrency["code"] = code
        jcurrency["amount_1000"] = amount_1000
        return json
    }
}
