/*
 * Base for template parameters: holds a type tag and fallback text, which subclasses add to their
 * JSON.
 */
package com.pritadex.whatsapp.messages

import org.json.simple.JSONObject

abstract class Parameter(val type: String, val fallback: String) {
    open fun getJSON(): JSONObject {
        val json = JSONObject()
        json["type"] = type
        return json
    }
}
