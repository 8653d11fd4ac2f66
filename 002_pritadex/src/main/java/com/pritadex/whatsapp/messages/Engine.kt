/*
 * Turns a WhatsApp Business webhook payload into Message objects and maps command names to
 * handlers. process checks the top-level object and entry keys, then hands each entry to
 * dispatchEntry. dispatchEntry keeps only messages changes that have complete value and contact
 * data, and builds one Message per change. getFunction looks up names among the built-in admin
 * handlers first, then in the subclass list from getFunctions.
 */
package com.pritadex.whatsapp.messages

import com.pritadex.utils.Producer
import com.pritadex.whatsapp.WhatsappBot
import org.json.simple.JSONArray
import org.json.simple.JSONObject

abstract class Engine : Producer(null, null) {
    // --- --- functions
    abstract fun getFunctions(): Array<Function>

    /**
     * Returns how many Messages were handed to cb. An entry with no changes key gives 0. A change
     * that fails a key check or has an empty contacts list is skipped, and the loop goes on.
     */
    fun dispatchEntry(json: JSONObject, cb: (Message) -> Unit):Int {
        var qty = 0
        if (!json.containsKey("changes"))
            return qty

        var ok =false
        for (e in json["changes"] as JSONArray) {
            e as JSONObject

            ok = jsonCheckKeys(this, e, arrayOf("value", "field"))
            if (!ok)
                continue
            if (e["field"].toString() != "messages")
                continue

            val value = e["value"] as JSONObject
            // All three keys must be present even though metadata is never read here. A missing
            // key is logged through jsonCheckKeys and the change is dropped.
            ok = jsonCheckKeys(this, value, arrayOf("metadata", "contacts", "messages"))
            if (!ok)
                continue

            val jcontacts = value["contacts"] as JSONArray
            if (jcontacts.size < 1)
                continue
            // Only the first contact is used, so a change listing two contacts yields one Message
            // with the first wa_id and name.
            val jcontact = jcontacts[0] as JSONObject
            if (!jsonCheckKeys(this, jcontact, arrayOf("profile", "wa_id")))
                continue

            val wa_id = jcontact["wa_id"].toString()
            val jprofile = jcontact["profile"] as JSONObject
            val name = jprofile["name"].toString()

            val msgpack = Message(name, wa_id, value["messages"] as JSONArray)
            cb(msgpack)
            qty++
        }
        return qty
    }

    /**
     * Returns [error, reason] when object or entry is missing or object has another value.
     * Otherwise it returns [OK], even if no entry held a usable message.
     */
    open fun process(json: JSONObject,
                cb: (dest:String, type:String, phone_number_id: String,
                     from: String, message_id: String, timestamp: String) -> Boolean):Array<String> {
        val ok = jsonCheckKeys(this, json, arrayOf("object", "entry"))
        if (!ok)
            return arrayOf("error", "json invalido")
        if (json["object"].toString() != "whatsapp_business_account")
            return arrayOf("error", "json invalido (versao)")

        for (ent in json["entry"] as JSONArray) {
            // cb is passed unchanged to each Message, and the count returned by dispatchEntry is
            // not used.
            dispatchEntry(ent as JSONObject) { msgpack -> msgpack.performMessages(cb) }
        }
        return arrayOf("OK")
    }

    // --- --- functions
    fun getAdminFunctions(): Array<Function> =
        arrayOf(Function(this::helloAdmin, "helloAdmin", "Apresenta o menu inicial do Administrador"),
            Function(this::getTrees, "getTrees",  "Apresenta as árvores de opções"),
            Function(this::getTree, "getTree",  "Apresenta os nós da arvore selecionada"),
            Function(this::updateTree, "updateTree",  "Redefine os nós da árvore"),
            Function(this::newTree, "newTree",  "Inclui nova árvore"),
            Function(this::updateAttendantsList, "updateAttendantsList",  "Redefine os atendentes da árvore"),
            Function(this::getAttendantsList, "getAttendants",  "Lista os atendentes configurados."),
            Function(this::getAvailableAttendants, "getAvailableAttendants",  "Lista os atendentes disponiveis.")
        )

    /**
     * Admin handlers are searched first, so a subclass function that shares a name such as getTree
     * is never returned. An unknown name gives null.
     */
    fun getFunction(name: String): ((wab: WhatsappBot, args: Array<String>) -> Array<String>?)? {
        for (f in getAdminFunctions())
            if (f.name == name)
                return f.function
        for (f in getFunctions())
            if (f.name == name)
                return f.function
        return null
    }

    // --- ---  Funcoes do menu administrativo <-------------------------------------------
    open fun helloAdmin(wab: WhatsappBot, args: Array<String>): Array<String> {
        println("---> helloAdmin <---")
        // Reads args as name/value pairs: [a, 1, b, 2] prints a: 1, then b: 2.
        for (n in 0..args.size-1 step 2) {
            println("\t" + args[n] + ": " + args[n+1])
        }
        return arrayOf()
    }

    open fun getTrees(wab: WhatsappBot, args: Array<String>): Array<String> {
        println("---> getTrees <---")
        return arrayOf()
    }

    open fun newTree(wab: WhatsappBot, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun getTree(wab: WhatsappBot, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun updateTree(wab: WhatsappBot, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun getAttendantsList(wab: WhatsappBot, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun updateAttendantsList(wab: WhatsappBot, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun getAvailableAttendants(wab: WhatsappBot, args: Array<String>): Array<String> {
        return arrayOf()
    }

}
