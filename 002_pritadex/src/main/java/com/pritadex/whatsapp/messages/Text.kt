/*
 * Builds a text parameter whose JSON puts the fallback text directly beside the type.
 */
package com.pritadex.whatsapp.messages

import org.json.simple.JSONObject

class Text(val text: String) : Parameter("text", text) {
    override fun getJSON(): JSONObject {
        val json = super.getJSON()
        json["text"] = fallback
        return json
    }
}
