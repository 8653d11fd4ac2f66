/*
 * Returns true only if the JSON object has every listed key. The first missing key is reported
 * through the Producer at ERROR verbosity, and the function returns false.
 */
@file:JvmName("EngineKt")

package com.pritadex.whatsapp.messages

import com.pritadex.utils.Producer
import com.pritadex.utils.Verbosity
import org.json.simple.JSONObject

fun jsonCheckKeys(prod:Producer, json: JSONObject, keys: Array<String>): Boolean {
    for (k in keys) {
        if (!json.containsKey(k)) {
            val msg = "JSON invalido: parametro '" + k + "' nao encontrado\n-->" + json + "<--"
            prod.sendMessage(Verbosity.ERROR, msg)
            return false
        }
    }
    return true
}
