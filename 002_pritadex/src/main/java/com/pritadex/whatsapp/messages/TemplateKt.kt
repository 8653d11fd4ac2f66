/*
 * Turns a JSON object with type and text keys back into a parameter, or null if a key is missing
 * or the type is unknown.
 */
@file:JvmName("TemplateKt")

package com.pritadex.whatsapp.messages

import org.json.simple.JSONObject

fun getParameter(json: JSONObject): Parameter? {
    if ((json.containsKey("type") && json.containsKey("text"))) {
        val type = "${json["type"]}"
        val text = "${json["text"]}"
        // Only currency uses n, with code BRL: text "1500" gives amount_1000 1500, while "abc"
        // gives 0.
        var n = 0
        try {
            n = Integer.parseInt(text)
        } catch (_: NumberFormatException) {
            // non-numeric text leaves the amount at 0
        }
        when (type) {
            "text" -> return Text(text)
            "date_time" -> return DateTime(text)
            "currency" -> return Currency(n, text)
            else -> return null
        }
    } else return null
}
