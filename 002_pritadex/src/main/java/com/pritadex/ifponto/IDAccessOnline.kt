/*
 * Answers online access queries from a device. handler sends paths containing new_user_identified
 * to checkUserIdentified, which decodes the form fields and allows the user only if the interval
 * check passes and no prior pass is counted. It records the allowed event and replies with the
 * event code and, when allowed, a door action. Paths without online go to the parent handler.
 */
package com.pritadex.ifponto

import com.pritadex.utils.HttpServer
import com.pritadex.utils.Util
import com.pritadex.utils.Verbosity
import org.json.simple.JSONArray
import org.json.simple.JSONObject

class IDAccessOnline(user_data: IfpontoDBAcesso, config: JSONObject):IDAccess(user_data, config) {

    /**
     * Codes sent in the event field of the reply; checkUserIdentified only ever produces DENIED or
     * ALLOWED.
     */
    companion object {
        const val EQUIPAMENTO_INVALIDO = 1
        const val PARAMETROS_INVALIDOS = 2
        const val NAO_IDENTIFICADO = 3
        const val IDENTIFICACAO_PENDENTE = 4
        const val TIMEOUT = 5
        const val DENIED = 6
        const val ALLOWED = 7
        const val ACESSO_PENDENTE = 8
        const val NOT_ADMIN = 9
        const val ACESSO_NAO_IDENTIFICADO = 10
        const val BOTOEIRA = 11
        const val INTERFACE_WEB = 12
        const val DESISTENCIA = 13
        const val SEM_RESPOSTA = 14
        const val ACESSO_INTERFONIA = 15
    }

    /**
     * Accepts every caller regardless of IP or data.
     */
    override fun checkDevice(ip: String, dataIn: Array<String>):Boolean {

        return true;
    }

    fun checkUserIdentified(type: String, GET: Array<String>, data: String): JSONObject {
        // Undecodable form data gives an empty JSON object rather than a reply with an event.
        val fields = HttpServer.decodeFormdata(data, "UTF-8") ?: return JSONObject()

        var user_name = Util.getValueFromArgs(fields, "user_name")
        val user_id = Util.getIntFromArgs(fields, "user_id")
        val portal_id = Util.getIntFromArgs(fields, "portal_id")

        if (user_name == null) user_name = ""

        // For example, a user inside the interval with a countDuplaPassagem result of 2 ends as
        // DENIED and no event is written.
        var event = DENIED
        // Verifica o intervalo de acesso do usuário
        val allow = user_data.checkIntervalo(nro, user_id.toString())
        if (allow)
            event = ALLOWED

        // Checa Dupla Passagem Online
        if (event == ALLOWED) {
            val countpass = user_data.countDuplaPassagem(nro, user_id.toString())
            if (countpass > 0)
                event = DENIED
        }

        // Grava o acesso
        if (event == ALLOWED)
            user_data.insertEventoOnline(nro, user_id.toString())

        // Montando Resposta Online
        val jresult = JSONObject()

        jresult.put("event", event)
        jresult.put("user_name", user_name)
        jresult.put("user_id", user_id)
        jresult.put("portal_id", portal_id)
        jresult.put("user_image", false)

        val jactions = JSONArray()

        val act = JSONObject()
        act.put("action","door")
        act.put("parameters", "door=1")

        // A denied reply still carries the actions key, as an empty array.
        if (event == ALLOWED)
            jactions.add(act)

        jresult.put("actions", jactions)


        return jresult
    }

    override fun handler(headers: Array<String>, type: String, path: String, GET: Array<String>, data: String): ByteArray? {

        val jresp = JSONObject()

        // Clearing alive here ends the wait loop in DeviceThread.run. Any online path other than
        // new_user_identified also replies with an empty JSON object.
        if (path.indexOf("online") < 0) {
            sendMessage(Verbosity.WARN, "Path invalid: '$path'")
            setAlive(false)
            return super.handler(headers, type, path, GET, data)
        } else if (path.indexOf("new_user_identified") > 0) {
            val jresult = checkUserIdentified(type, GET, data)
            jresp.put("result", jresult)
        } else {
            sendMessage(Verbosity.WARN, "Path unknown: '$path'")
            setAlive(false)
        }

        return makeResponse(jresp.toString())
    }
    /**
     * Online paths reply to POST with an empty body and to any other method with null.
     */
    override fun handler(headers: Array<String>, type: String, path: String, GET: Array<String>, jdata: JSONObject): ByteArray? {

        if (path.indexOf("online") < 0)
            return super.handler(headers, type, path, GET, jdata)

        val out = ("").toByteArray(Charsets.UTF_8);

        if (type == "POST")
            return makeResponse(String(out, Charsets.UTF_8))
        return null
    }

}
