/*
 * A base for WhatsApp Cloud API bots that reads the phone number ID, bearer token, an optional
 * host and admin numbers from the startup args, then builds the messages endpoint URL once.
 * Outgoing text, media and template messages are each built as JSON and all pass through sendJson,
 * which adds the shared fields and posts them with the token. Incoming webhook JSON enters through
 * process, which checks the root, hands each entry to dispatchEntry and passes each resulting
 * Message to the caller's callback. Chats are kept in one map keyed by the client's wa_id, and
 * getClientChat evicts idle ones before each lookup.
 */
package com.pritadex.whatsapp

import com.pritadex.utils.Producer
import com.pritadex.utils.Util
import com.pritadex.utils.Verbosity
import com.pritadex.whatsapp.messages.Message
import com.pritadex.whatsapp.messages.Template

import java.net.URL

import org.json.simple.JSONArray
import org.json.simple.JSONObject

abstract class WhatsappBot(ctx: LongArray?, args: Array<String>) : Producer(ctx, args) {
    var attendants: MutableSet<Attendant> = mutableSetOf()
    var admins: MutableSet<Person> = mutableSetOf()
    /**
     * Keyed by the client's wa_id, so adding any Chat, ChatBot or FormBot for a client replaces
     * whatever chat that client had before.
     */
    val chats: MutableMap<String, Chat> = mutableMapOf()
    /**
     * The trailing slash matters because url joins host and phoneNumberID with no separator, so a
     * "host" arg must end with a slash as well.
     */
    var host = "https://graph.facebook.com/v17.0/"
    val token: String
    val phoneNumberID: String
    val url:URL

    init {
        val adms = Util.getValueFromArgs(args, "admins")
        if( adms != null )
            // With min 1, every field of every line counts as an admin number, and n restarts at 0
            // on each line, so "5511;5522" gives "Adm 0" and "Adm 1".
            performCSV(adms, 1) { nros ->
                for( n in nros.indices )
                    admins.add(Person("Adm $n",nros[n]))
            }

        phoneNumberID = Util.getValueFromArgs(args, "phoneNumberID")
        token = Util.getValueFromArgs(args,"token")
        // The default host is kept unless the args actually contain a "host" key.
        if(Util.checkKeysInArgs(args, arrayOf("host")) )
            host = Util.getValueFromArgs(args,"host")

        // The URL is fixed here, so later changes to host do not affect where messages are posted.
        url = URL("$host$phoneNumberID/messages")

    }
    fun resetAttendants(csv:String):Boolean{
        // The set is cleared first, so a CSV with no usable lines leaves no attendants and returns
        // false.
        attendants.clear()
        // Lines with fewer than two fields are skipped, and name and wa_id are trimmed so spaces
        // around separators are dropped.
        performCSV(csv, 2) { e ->
            attendants.add(Attendant(e[PERSONCSV.NAME.ordinal].trim(), e[PERSONCSV.WA_ID.ordinal].trim()))
        }
        if( attendants.size < 1 )  return false
        return true
    }

    fun getAtendantList():String{
        var list = ""
        for(e in attendants){
            // Each entry is preceded by a newline, so the result is empty when there are no
            // attendants and otherwise starts with "\n".
            list += "\n${e.wa_id} : ${e.name}"
        }
        return list
    }

    fun getAvailable():List<Person>{
        return attendants.filter { it.available }
    }

    fun sendJson( json: JSONObject, to:String, type:String):String?{
        // The caller's json object is changed in place, and the full payload, without the token,
        // is logged at DEBUG.
        json["messaging_product"] = "whatsapp"
        json["to"] = to
        json["type"] = type
        val data = json.toString()

        sendMessage(Verbosity.DEBUG, data)

        // The POST result is returned as is; the send methods treat null as failure.
        return Util.sendPOST(this, url, data.encodeToByteArray(), "application/json", arrayOf("Authorization", "Bearer $token"))
    }
    fun sendTemplate(to:String, template: Template, language:String = "pt_BR"):Int{
        val json = JSONObject()
        val jtemp = JSONObject()
        val jlang = JSONObject()

        json["template"] = jtemp
        jtemp["language"] = jlang
        jtemp["name"] = template.name
        jlang["code"] = language
        // The components array is added only when there are parameters, and it holds a single body
        // component whose parameters keep the template's order.
        if( template.parameters.isNotEmpty() ){
            val jparams = JSONArray()
            for( p in template.parameters ) jparams.add(p.getJSON())
            val jbody = JSONObject()
            jbody["type"] = "body"
            jbody["parameters"] = jparams
            val jcomps = JSONArray()
            jcomps.add(jbody)
            jtemp["components"] = jcomps
        }

        val resp = sendJson(json, to, "template")

        sendMessage(Verbosity.DEBUG, resp.toString())
        // Returns -1 when the POST gave null and 0 otherwise; the log line above prints "null" in
        // the failure case.
        return if( resp == null ) -1 else 0
    }

    fun sendMedia(to:String, type:String, img_id:String, entry:String):Int{
        val json = JSONObject()
        val jmedia = JSONObject()
        jmedia["id"] = img_id
        jmedia["caption"] = entry

        // The media object is keyed by the type itself, so type "image" gives
        // {"image":{"id":...,"caption":...}} with "type":"image".
        json[type] = jmedia

        val resp = sendJson(json, to, type)

        sendMessage(Verbosity.DEBUG, resp.toString())

        return if( resp == null ) -1 else 0
    }

    fun sendText(to:String, entry:String):Int{
        val json = JSONObject()
        val jtxt = JSONObject()
        jtxt["preview_url"] = false
        jtxt["body"] = entry

        json["recipient_type"] = "individual"
        json["text"] = jtxt
        val resp = sendJson(json, to, "text")

        sendMessage(Verbosity.DEBUG, resp.toString())

        return if( resp == null ) -1 else 0
    }


    fun forward(to:Person, type:String, media_id:String, entry:String ){
        // The timestamp is updated before dispatch, even for unsupported types, and the send
        // results are not checked.
        to.last = System.currentTimeMillis()
        when( type ){
            "text" -> {
                sendText(to.wa_id, entry)
            }
            "image" -> {
                sendMedia(to.wa_id, type, media_id, entry)
            }
            "audio" -> {
                sendMedia(to.wa_id, type, media_id, entry)
            }
            "video" -> {
                sendMedia(to.wa_id, type, media_id, entry)
            }
            else ->
                sendMessage(Verbosity.WARN,"type $type nao implementado.")
        }
    }

    fun initClient( client: Person){
        client.last = System.currentTimeMillis()
        client.available = true
        // Each addX method calls this first, so a reused Person becomes available again and goes
        // back to WAIT.
        client.message_status = MessageStatus.WAIT
    }

    fun addChat(wamid:String, client: Person ):Chat{
        initClient(client)
        val chat = Chat(wamid, client, System.currentTimeMillis())
        chats[client.wa_id] = chat
        return chat
    }
    fun addChatBot( wamid:String,client: Person, attendant: Attendant):ChatBot{
        initClient(client)
        val chat = ChatBot(wamid, client,attendant)
        chats[client.wa_id] = chat
        return chat
    }
    fun addFormBot( wamid:String,client: Person, form: Form, fbl:FormBotListener):FormBot{
        initClient(client)
        val fb = FormBot(wamid,client,form,fbl)
        chats[client.wa_id] = fb
        return fb
    }

    fun getClientChat( wa_id:String):Chat?{
        // Descarta as conversas inativas ha mais de 5 minutos.
        val list = mutableSetOf<String>()
        for( c in chats )
            // 300_000 ms is five minutes. Keys are collected first and removed after the loop so
            // the map is not changed while it is being iterated.
            if( System.currentTimeMillis() - c.value.last > 300_000 ) list += c.key
        for( e in list ) chats.remove(e)
        val c = chats[wa_id]
        // A found chat has its idle timer restarted, so a chat stays alive as long as it is looked
        // up at least every five minutes.
        if( c != null ) c.last = System.currentTimeMillis()
        return c
    }

    fun getAttendantChat( wa_id: String): ChatBot?{
        for( c in chats ){
            val k = c.key
            // The safe cast skips plain Chat and any other non-ChatBot entries. The first ChatBot
            // whose attendant matches is returned, and stale chats are not evicted here.
            val cb = c.value as? ChatBot ?: continue
            if( cb.attendant.wa_id == wa_id ) return cb
        }
        return null
    }

    fun getAttendant( wa_id:String ):Attendant?{
        for( a in attendants ){
            if( a.wa_id == wa_id ) return a
        }
        return null
    }
    fun isAdmin( wa_id: String)=admins.find { it.wa_id ==  wa_id} != null

    /**
     * Recebe um objeto JSON do Webhook do WhatsApp e atravéz de callback returna o objeto Mensagem
     */
    fun dispatchEntry( json: JSONObject, cb:(Message)->Unit):Int{
        // Verificando se entry - changes não esta vazio.
        var qty = 0
        // Returns how many changes produced a Message, so an entry without "changes" yields 0.
        if (!json.containsKey("changes")) return qty

        // Decodificando changes e verificando o campo
        var ok = false
        val changes = (json["changes"] as JSONArray)
        for( i in changes.indices ) {
            val e = (changes[i] as JSONObject)
            ok = jsonCheckKeys(this, e, arrayOf("value", "field"))
            // Only changes whose field is "messages" are decoded. Changes with other fields are
            // skipped silently, while missing keys are logged by jsonCheckKeys.
            if (ok && "${e["field"]}" == "messages") {
                // Decodificando o value e verificando os campos.
                val value = (e["value"] as JSONObject)
                ok = jsonCheckKeys(this, value, arrayOf("metadata", "contacts", "messages"))
                if (ok) {
                    // Decodificando contacts e conferindo o tamanho.
                    val jcontacts = (value["contacts"] as JSONArray)
                    if (jcontacts.size >= 1) {
                        // Only the first contact is read, and all messages in this change are
                        // attributed to that wa_id and name.
                        val jcontact = (jcontacts[0] as JSONObject)

                        // Conferindo os campos do objeto do contato e obtendo o wa_id e o nome.
                        if (jsonCheckKeys(this, jcontact, arrayOf("profile", "wa_id"))) {
                            val wa_id = "${jcontact["wa_id"]}"
                            val jprofile = (jcontact["profile"] as JSONObject)
                            val name = "${jprofile["name"]}"

                            // Obtendo o objeto messages e respondendo através do callback.
                            val msgs = (value["messages"] as JSONArray)

                            // The callback runs synchronously, once per qualifying change, before
                            // the next change is read.
                            cb(Message(name, wa_id, msgs))

                            qty++ // Calculando a quantidade de msgidas processadas.
                        }
                    }
                }
            }
        }
        return qty
    }

    open fun process( json:JSONObject, cb:(String, String, String, String, String, String)->Boolean) :Array<String>{
        // Conferindo os campos do root do JSON
        val keys = arrayOf("object","entry")
        val ok = jsonCheckKeys(this, json, keys)
        // Errors come back as ["error", reason]. Otherwise ["OK"] is returned whatever the number
        // of messages dispatched or the callback results.
        if( !ok ) return arrayOf("error","json invalido")
        if( "${json["object"]}" != "whatsapp_business_account")
            return arrayOf("error","json invalido (versao)")

        // Decodificando e verificando o objeto entry.
        val entry = (json["entry"] as JSONArray)

        for( i in entry.indices)
            dispatchEntry( (entry[i] as JSONObject) ){ msgpack->
                msgpack.performMessages( cb )
            }

        return arrayOf("OK")
    }

}


fun jsonCheckKeys( prod: Producer, json: JSONObject, keys: Array<String>):Boolean{
    // Checks the keys in the given order, stops at the first missing one and logs it at ERROR with
    // the whole JSON. An empty keys array returns true.
    for(k in keys){
        if( !json.containsKey(k) ){
            val msg = "JSON invalido: parametro '$k' nao encontrado\n-->$json<--"
            prod.sendMessage(Verbosity.ERROR, msg)
            return false
        }
    }
    return true
}

fun performCSV(csv:String, min:Int, cb:(List<String>)->Unit){
    val lines = csv.lines()
    for( l in lines ){
        // Any of the five separators splits a line, so "Ana:5511" and "Ana,5511" both give two
        // fields. An empty line gives one empty field, so it still passes when min is 1.
        val e = l.split(";","|",",",":","/")
        if( e.size < min ) continue
        cb(e)
    }
}
