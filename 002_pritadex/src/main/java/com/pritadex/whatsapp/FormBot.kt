/*
 * Walks a client through a form one field per sendNext call. Each call stores the reply, sends the
 * current field's template or text prompt, and then advances. Replies collect in a JSON object
 * keyed by field name. Once the fields run out, the next reply fills the last field, wa_id is
 * added and the listener gets the result.
 */
package com.pritadex.whatsapp

import com.pritadex.whatsapp.messages.Parameter
import com.pritadex.whatsapp.messages.Template
import org.json.simple.JSONObject

class FormBot(override val wamid: String, override val client: Person, val form: Form, val fbs: FormBotListener) : Chat(wamid, client) {
    var current: FormField? = form.firstField
    val json = JSONObject()
    fun addResponse(resp: String) {
        // Stores resp under the name of current's last field, converted by its getFromTo; skipped
        // when either is null.
        if (current?.last != null) {
            val name = current?.last?.name
            if (name != null) {
                json.put(name, current?.last?.getFromTo(resp))
            }
        }
    }

    fun sendNext(bot: WhatsappBot, resp: String? = null, parameters: List<Parameter> = emptyList()) : Boolean {
        var ret = false
        if (current == null) {
            // the answer to the last field finishes the form
            if (resp != null && !json.containsKey("wa_id")) {
                var last = form.firstField
                while (last.next != null) last = last.next
                json.put(last.name, last.getFromTo(resp))
                json.put("wa_id", client.wa_id)
                fbs.onFormFinished(form, client, json)
            }
        } else {
            if (resp != null) addResponse(resp)
            val to = client.wa_id
            if (current?.templateName != null) {
                val name = current?.templateName ?: ""
                val t = Template(name, parameters)
                bot.sendTemplate(to, t)
                ret = true
            } else if (current?.prompt != null) {
                val p = current?.prompt ?: ""
                bot.sendText(to, p)
                ret = true
            } else {
                // nothing to send: stay on the current field
                return false
            }
            current = current?.next
        }
        return ret
    }
}
