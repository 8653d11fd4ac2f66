/*
 * Drives an access-control device through its HTTP CGI interface, managing card records, face
 * photos, the clock and access-event logs. Each operation builds a query string with addItemUri,
 * sends it through exec as a POST to /cgi-bin/<path>, and, when a reply is needed, parses its
 * "records[n].Field=value" lines into JSON objects with respToJson. Update, delete and face
 * operations first call getUserByCod to find the device's RecNo or UserID for a code. A null reply
 * from exec is treated as failure and mapped to an IFPONTO_config code. Only the config entries
 * are read, so calls can run in any order.
 */
package com.pritadex.ifponto

import com.pritadex.utils.IfaceJSONIter
import com.pritadex.utils.Util
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import org.json.simple.JSONArray
import org.json.simple.JSONObject

/**
 * Holds no connection state: every method builds a new request, so the contexts passed in are
 * never used.
 */
class Dahua(c: JSONObject?): DeviceExtended<Any>(c)
{
    /**
     * Percent-encodes "name=value" by having java.net.URI quote it as the scheme-specific part of
     * an "http:" URI, drops the five-character "http:" prefix, and appends the pair after '&'.
     * Example: ("action=find", "condition.UserID", "12 3") gives
     * "action=find&condition.UserID=12%203".
     */
    fun addItemUri(uri: String, name: String, value: String): String {
        var r_uri = uri
        StringBuilder().append(r_uri).append(try {
            '&'+ URI("http", name+ '='+value, null).toString().substring(5)
        } catch (ise: URISyntaxException) {})
            .also { r_uri = it.toString() }
        return r_uri
    }
    /**
     * The names array holds pairs of (regex, replacement), which are applied to the whole reply
     * text. When names is given, it also acts as a filter: a field is kept only if its renamed
     * name appears somewhere in the array. Parsed objects are appended to json.
     */
    fun respToJson(json: JSONArray, res: String, names: Array<String>?) {
        var r_res = res
        if (names != null) {
            var i = 0
            while (i < names.size) { // replace
                r_res = r_res.replace(Regex(names[i]), names[i+1])
                i+=2
            }
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val texts = r_res.split(Regex("\n"))
        var i = 0; var lastPos = 0
        // Consecutive lines with the same index form one object. For example,
        // "r[0].A=1\nr[0].B=2\nr[1].A=3" gives [{A:1,B:2},{A:3}].
        while(i < texts.size) {
            val obj = JSONObject()
            while (i < texts.size) {
                val tx = texts[i]
                val a = tx.split(Regex("\\."))
                // A line without a dot has no record index and is skipped.
                if(a.size < 2) { i++; continue }
                // The index is read between the first '[' and ']'. A dotted line without brackets
                // or a number makes substring or toInt throw out of this method.
                val pos = a[0].substring(a[0].indexOf("[")+1, a[0].indexOf("]")).toInt()
                // The value is the text after the first '='. Since the line was split on dots,
                // a[1] ends at the second dot.
                val aux = a[1].split(Regex("="))
                val name = aux[0]
                if(names != null) if(!names.contains(name)) { i++; continue }
                var value = ""
                if(aux.size > 1) { value = aux[1] }
                if(name  ==  "datahora") {
                    val dt = Date()
                    // The device sends epoch seconds. For example, "60" becomes 60000 ms and is
                    // then formatted in the JVM's default time zone.
                    dt.time = value.toLong() * 1000
                    value = sdf.format(dt)
                }
                if (name == "auth") {
                    value = if (value == "0") "B" else "L"
                }
                if (name  ==  "sentido") {
                    value = if(value == "Entry") { "E" }
                        else if (value  ==  "Exit") { "S" }
                        else { "I" }
                }
                // novo índice: fecha o registro atual
                if(pos != lastPos) {
                    lastPos = pos
                    break;
                }
                obj.put(name, value)
                i++
            }
            if (obj.isNotEmpty()) json.add(obj)
        }
    }
    /**
     * Sends a POST with an optional UTF-8 JSON body, using the "user"/"pass" credentials from
     * config (empty if absent). Returns null when the request throws, so callers treat null as a
     * failed request.
     */
    protected fun exec(path: String, action: String, json: String?): String? {
        try {
            var type = "text/plain"
            val user = config["user"]?:""
            val pass = config["pass"]?:""
            val url = URL("http://$ip:$port/cgi-bin/${path}?$action")
            val br = json?.toByteArray(Charsets.UTF_8)
            if (json != null) type = "application/json"
            return Util.sendPOST(this, url,br, type, null, user.toString(), pass.toString())
        } catch (ioe: IOException) { verboseWARN(ioe.message) }
        catch (cce: ClassCastException) { verboseWARN(cce.message) }
        return null
    }
    /**
     * Finds card records whose UserID equals codigo. Returns an empty array when the request
     * fails.
     */
    fun getUserByCod(codigo: String): JSONArray {
        val juser = JSONArray()
        var r_uri = "action=find"
        r_uri = addItemUri(r_uri, "name", "AccessControlCard")
        r_uri = addItemUri(r_uri, "condition.UserID", codigo)
        val res = exec("recordFinder.cgi", r_uri, null) ?: return juser
        respToJson(juser, res, null)
        return juser;
    }
    /**
     * Takes the text after the first '='. parse(String) stops once the pattern is matched, so
     * trailing text such as a newline is ignored. Returns null if the reply or the parse fails.
     */
    override fun getTime(): Date? {
        var dispoTime: Date? = null;
        var r_uri = "action=getCurrentTime"
        val res = exec("global.cgi", r_uri, null) ?: return dispoTime
        val parts = res.split("=")
        if (parts.size < 2) return null
        r_uri = parts[1]
        try {
            dispoTime = SimpleDateFormat("yyyy-M-d H:m:s").parse(r_uri)
        } catch (e: Exception) { }
        return dispoTime
    }

    override fun setTime(diff: Int): Boolean {
        var r_uri = "action=setCurrentTime"
        // diff is an hour offset from local now. For example, diff = -3 subtracts 10,800,000 ms
        // before formatting.
        val time = SimpleDateFormat("yyyy-M-d H:m:s").format(Date(Date().time + diff * 3600 * 1000L))
        r_uri = addItemUri(r_uri, "time", time);
        // Returns false only when the request fails; the reply content is not checked.
        exec("global.cgi", r_uri, null) ?: return false
        return true;
    }

    override fun getInfo(jinfo: JSONObject?) {
    }
    /**
     * Unlike getUserByCod, this returns null rather than an empty array when the request fails.
     */
    override fun getUsers(): JSONArray? {
        var r_uri = "action=find";
        r_uri = addItemUri(r_uri, "name", "AccessControlCard")
        val res = exec("recordFinder.cgi", r_uri, null) ?: return null
        val juser = JSONArray()
        respToJson(juser, res, null)
        return juser
    }
    /**
     * Fetches card-access records from lastTimeStamp up to now, at most QTD_OFF_FILES of them (50
     * by default), with renamed fields. Returns the nsr of the last element, or 0.
     */
    override fun getEvents(offs: JSONArray): Int {
        var nsr = 0; // last number
        var qtd_events = "50"
        if(config.containsKey("QTD_OFF_FILES"))
            qtd_events = (config["QTD_OFF_FILES"]).toString()
        var r_uri: String
        var first = lastTimeStamp.toString()
        var end = Date().time.toString()
        // efetua algumas correções
        first = if(first.length > 10) first.substring(0,10) else first
        end = end.substring(0,10)

        r_uri = "action=find"
        r_uri = addItemUri(r_uri, "name", "AccessControlCardRec")
        r_uri = addItemUri(r_uri, "StartTime", first)
        r_uri = addItemUri(r_uri, "EndTime", end)
        r_uri = addItemUri(r_uri, "count", qtd_events)
        val res = exec("recordFinder.cgi", r_uri, null) ?: return 0
        // Pairs of (device field, local name), used both to rename and to filter fields in
        // respToJson.
        val names = arrayOf("CardNo", "cracha",
                               "UserID", "codigo",
                               "Status", "auth",
                               "Type", "sentido",
                               "CreateTime", "datahora",
                               "RecNo", "nsr")
        respToJson(offs, res, names)
        // Reads the last element of offs, which may include entries that were already there before
        // this call. A missing or non-numeric nsr yields 0.
        if(offs.size > 0) { nsr = if((offs[offs.size-1] as JSONObject).containsKey("nsr")
            && (offs[offs.size-1] as JSONObject)["nsr"] != null && (offs[offs.size-1] as JSONObject)["nsr"].toString().toIntOrNull() != null)
                (offs[offs.size - 1] as JSONObject)["nsr"].toString().toInt()
            else 0 }
        return nsr
    }
    override fun openContext(): String { return "" }
    override fun closeContext(ctx: Any?) { }
    /**
     * Tries to insert a card record. If the insert fails, it looks up the existing RecNo and
     * retries the request as an update. Returns 0 on success.
     */
    override fun updateUser(ctx: Any?, juser: JSONObject): Int {
        for (item in arrayOf("nome", "codigo")) {
            if (!juser.containsKey(item) || juser[item] == null)
                return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo
        }
        // lê cartão
        val refsList = ArrayList<String>()
        val pars = arrayOf(refsList)
        if(juser.containsKey("nro_cartao") && juser["nro_cartao"]!=null) {
            Util.jsonIter(juser["nro_cartao"] as JSONArray, object : IfaceJSONIter {
                override fun perform(jcard: JSONObject, pars: Array<Any>, q: IntArray?): Int {
                    // Cards whose ativo is "0" contribute nothing.
                    if (jcard.containsKey("ativo") && (jcard["ativo"]).toString()  ==  "0") return 0
                    if (jcard.containsKey("nro") && jcard["nro"] != null) {
                        (pars[0] as ArrayList<String>).add((jcard["nro"]).toString());
                        // A card missing either validity bound contributes only its number.
                        for(item in arrayOf("hrinicio", "hrfim"))
                            if (!jcard.containsKey(item) || jcard[item] == null)
                                return 1
                        (pars[0] as ArrayList<String>).add(jcard["hrinicio"].toString().replace("-","").replace(":",""))
                        (pars[0] as ArrayList<String>).add(jcard["hrfim"].toString().replace("-","").replace(":",""))
                        return 1
                    }
                    return 0
                }
            }, pars, null)
        }
        val cracha = refsList.getOrElse(0) { "" }
        val hrinicio = refsList.getOrElse(1) { "" }
        val hrfim = refsList.getOrElse(2) { "" }

        val codigo = juser["codigo"].toString()
        var r_uri = "action=insert"
        r_uri = addItemUri(r_uri, "name", "AccessControlCard")
        r_uri = addItemUri(r_uri, "CardName", juser["nome"].toString())
        r_uri = addItemUri(r_uri, "UserID", codigo)
        r_uri = addItemUri(r_uri, "CardStatus", "0")
        // A card number is required, and the method returns this code before sending any request.
        if(cracha.isNotEmpty())
            r_uri = addItemUri(r_uri, "CardNo", cracha)
        else
            return IFPONTO_config.valueOf("FALTA_PARAMETRO_CRACHA").codigo
        if(hrinicio.isNotEmpty())
            r_uri = addItemUri(r_uri, "ValidDateStart", hrinicio)
        if(hrfim.isNotEmpty())
            r_uri = addItemUri(r_uri, "ValidDateEnd", hrfim)
        var res = exec("recordUpdater.cgi", r_uri, null)
        if(res == null) {
            // update necessário
            val it = getUserByCod(codigo)
            if(it.isEmpty()) return IFPONTO_config.valueOf("ERRO_INSERT_USER").codigo
            var recno: String? = null
            (it[0] as JSONObject).also {
                if (it.containsKey("RecNo") && (it["RecNo"] != null))
                    recno = (it["RecNo"]).toString()
            }
            if(recno == null) return IFPONTO_config.valueOf("ERRO_INSERT_USER").codigo
            // Replaces every "insert" in the query, which turns action=insert into action=update.
            r_uri = r_uri.replace("insert", "update")
            r_uri = addItemUri(r_uri, "recno", recno!!)
            res = exec("recordUpdater.cgi", r_uri, null)
        }
        return if(res == null) IFPONTO_config.valueOf("ERRO_INSERT_USER").codigo else 0
    }
    /**
     * Removes the first card record found for codigo, using its RecNo.
     */
    override fun deleteUser(ctx: Any?, juser: JSONObject): Int {
        if(!juser.containsKey("codigo") || juser["codigo"] == null)
            return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo
        val codigo = juser["codigo"].toString()
        // Only the first match is used. An empty result gives an empty object, so recno stays
        // null.
        val finduser = getUserByCod(codigo).getOrElse(0) { JSONObject() } as JSONObject
        var recno: String? = null
        finduser.also {
            if (it.containsKey("RecNo") && (it["RecNo"] != null))
                recno = (it["RecNo"]).toString()
        }
        if(recno == null){
            verboseWARN("finduser = $finduser")
            return IFPONTO_config.valueOf("ERRO_DELETE").codigo
        }
        var r_uri = "action=remove"
        r_uri = addItemUri(r_uri, "name", "AccessControlCard")
        r_uri = addItemUri(r_uri, "recno", recno!!)
        val res = exec("recordUpdater.cgi", r_uri, null)
        return if(res == null) IFPONTO_config.valueOf("ERRO_DELETE").codigo else 0
    }
    /**
     * Uploads a face photo from the "jpg" template, keyed by the UserID already stored on the
     * device. A "tipo" of "excluir" instead deletes the face data.
     */
    override fun sendUserBio(ctx: Any?, juser: JSONObject): Int {
        if(!juser.containsKey("codigo") || juser["codigo"] == null)
            return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo
        if(!juser.containsKey("templates") || juser["templates"] !is JSONArray)
            return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo
        val codigo = juser["codigo"].toString()
        val finduser = getUserByCod(codigo).getOrElse(0) { JSONObject() } as JSONObject
        var userid: String? = null
        finduser.also {
            if (it.containsKey("UserID") && (it["UserID"] != null))
                userid = (it["UserID"]).toString()
        }
        if(userid == null) return IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo
        // Returns BIO_NAO_ENCONTRADA whatever the result of the deletion.
        if(juser.containsKey("tipo") && juser["tipo"] == "excluir") {
            deleteUserBio(ctx, juser)
            return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo
        }
        val reg = JSONObject();
        // Only non-empty "jpg" entries fill reg, which is shared across calls. Each such call
        // overwrites UserID and Info.
        Util.jsonIter(juser["templates"] as JSONArray, object : IfaceJSONIter {
            override fun perform(jtemp: JSONObject, pars: Array<Any>, q: IntArray?): Int {
                for (k in arrayOf("vendor", "template"))
                    if(!jtemp.containsKey(k))
                        return 0
                val reg = pars[0] as JSONObject; var user = pars[1] as String
                var vendor = (jtemp["vendor"]).toString(); var temp = (jtemp["template"]).toString()
                if (temp  ==  "") return 0
                if (vendor  ==  "jpg") {
                    reg.put("UserID", user)
                    val finalPhoto = DeviceExtended.resizePhotoTemplate(temp)
                    val photo_list = JSONArray(); photo_list.add(finalPhoto)
                    val finfo = JSONObject(); finfo.put("PhotoData", photo_list)
                    reg.put("Info", finfo)
                    return 1
                }
                return 0;

            }
        }, arrayOf(reg, userid as Any), null)
        if(reg.size < 1) return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo
        var r_uri = "action=add"
        // If the add fails, the same JSON body is sent again as an update.
        var res = exec("FaceInfoManager.cgi", r_uri, reg.toString())
        if(res == null) {
            r_uri = "action=update"
            res = exec("FaceInfoManager.cgi", r_uri,  reg.toString())
        }
        return if(res == null) IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo
        else
            0
    }
    /**
     * Removes face data by the UserID found for codigo. An unknown code returns ERRO_DELETE
     * without sending a removal.
     */
    override fun deleteUserBio(ctx: Any?, juser: JSONObject): Int {
        if(!juser.containsKey("codigo") || juser["codigo"] == null)
            return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo
        val codigo = juser["codigo"].toString()
        val finduser = getUserByCod(codigo).getOrElse(0) { JSONObject() } as JSONObject
        var userid: String? = null
        finduser.also {
            if (it.containsKey("UserID") && (it["UserID"] != null))
                userid = (it["UserID"]).toString()
        }
        if(userid == null) {
            return IFPONTO_config.valueOf("ERRO_DELETE").codigo
        }
        var r_uri = "action=remove"
        r_uri = addItemUri(r_uri, "UserID", userid!!)
        val res = exec("FaceInfoManager.cgi", r_uri, null)
        return if(res == null) IFPONTO_config.valueOf("ERRO_DELETE").codigo else 0
    }
    /**
     * Sends no request and always reports 0.
     */
    override fun getUserBio(ctx: Any?, juser: JSONObject?): Int {
        return 0;
    }
}
