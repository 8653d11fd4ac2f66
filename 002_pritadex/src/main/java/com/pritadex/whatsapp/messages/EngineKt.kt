@file:JvmName("EngineKt")

package com.pritadex.whatsapp.messages

import com.pritadex.utils.Producer
import org.json.simple.JSONObject

fun jsonCheckKeys(prod:Producer, json: JSONObject, keys: Array<String>): Boolean {
    for (k in keys) {
        if (!json.containsKey(k)) {
            val msg = "JSON invalido: parametro '" + k + "' nao encontrado\n-->" + json + "<--"
            prod.sendMessage(2, msg)
            return false
        }
    }
    return true
}
