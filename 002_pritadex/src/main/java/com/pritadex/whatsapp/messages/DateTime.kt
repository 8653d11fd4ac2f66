/*
 * Builds a date_time parameter whose JSON nests only the fallback text under a date_time object.
 */
package com.pritadex.whatsapp.messages

import org.json.simple.JSONObject

class DateTime(val text: String) : Parameter("date_time", text) {
    override fun getJSON(): JSONObject {
        val json = super.getJSON()
        val jdt = JSONObject()
        json["date_time"] = jdt
        jdt["fallback_value"] = fallback
        return json
    }
}
