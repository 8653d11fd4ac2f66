/*
 * Walks a JSON array of messages from one sender, pulls each message's id, type and its text or
 * media id, and passes them to a callback, counting how many calls return true.
 */
package com.pritadex.whatsapp.messages

import org.json.simple.JSONArray
import org.json.simple.JSONObject

data class Message(
    val from_name: String,
    val from_wa_id: String,
    val jmessages: JSONArray
) {
    fun performMessages(cb: (wamid: String, from_name: String, from_wa_id: String, type: String, media_id: String, text: String) -> Boolean): Int {
        var c = 0
        for (i in 0..(jmessages.size - 1)) {
            // A missing id or type is turned into the string "null" by the template, not into a
            // Kotlin null.
            val wamid = "${(jmessages[i] as JSONObject)["id"]}"
            val type = "${(jmessages[i] as JSONObject)["type"]}"
            val aux = (jmessages[i] as JSONObject)[type]
            // Entries whose type-named field is missing or not an object are skipped without a
            // callback.
            if (aux is JSONObject) {
                val e = (jmessages[i] as JSONObject)[type] as JSONObject
                var text = ""
                var media_id = ""
                when (type) {
                    "text" -> {
                        text = "${e["body"]}"
                    }

                    "button" -> {
                        text = "${e["text"]}"
                    }

                    else -> {
                        // Any other type is read as media: only the nested id is taken and text
                        // stays empty.
                        media_id = "${e["id"]}"
                    }
                }
                val r = cb(wamid, from_name, from_wa_id, type, media_id, text)
                if (r) c++
            }
        }
        return c
    }
}
