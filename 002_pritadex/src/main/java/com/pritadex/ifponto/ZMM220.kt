/*
 * Drives a time-clock device over a TCP socket with framed request/reply packets. Each request is
 * a Header sent by sendPack and answered through recvPack, which decodes the reply's header bytes
 * back into that same Header object. connect records the device's session and next sequence
 * number, and later requests pass sequence++ so each one carries a fresh number. Bulk reads are
 * bracketed by startRWData or startReadData and endRWData, which connect and disconnect around
 * them. users_map is filled by decodeUsers and read by updateUser and getUserBio, so getUsers (run
 * by openContext) must come first.
 */
package com.pritadex.ifponto

import com.pritadex.utils.Util
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.ExperimentalUnsignedTypes
import kotlin.UShort
import org.json.simple.JSONArray
import org.json.simple.JSONObject

@ExperimentalUnsignedTypes
class ZMM220(c: JSONObject?) : DeviceExtended<Any>(c) {
    /**
     * Set by connect and closed by disconnect; bis and bos wrap this socket's streams.
     */
    var sock: Socket? = null
    var bis: BufferedInputStream? = null
    var bos: BufferedOutputStream? = null
    /**
     * Session id copied from the reply to the connect request and sent with every later header.
     */
    var session: UShort = 0u
    /**
     * Next sequence number: connect sets it to the reply's sequence plus one, and each request
     * after that post-increments it.
     */
    var sequence = 0
    /**
     * Maps a user's code string to its device pin; decodeUsers rebuilds it on every user read, and
     * updateUser adds newly assigned pins.
     */
    var users_map = HashMap<String,UShort>()


    /**
     * Returns null without sending anything when the socket cannot be opened. Otherwise h is
     * reused by recvPack to decode the reply, so after sendReturn its session and sequence hold
     * the device's values, which are then stored for later requests.
     */
    fun connect(): Header? {
        try {
            sock = Socket(ip, port.toInt())
            bis = sock!!.getInputStream().buffered()
            bos = sock!!.getOutputStream().buffered()
        } catch(ioe: IOException) {
            verboseERROR("Falha ao tentar conectar ${ip}:${port} - ${ioe.message}")
            return null
        }

        val h = Header(CMD_CONNECT)
        sendReturn(h)

        session = h.session
        sequence = h.sequence + 1

        return h
    }

    /**
     * Sends the disconnect request in the current session, then closes the streams and the socket;
     * the ?. calls skip streams that were never opened.
     */
    fun disconnect() {
        val h = Header(CMD_DISCONNECT,session, sequence)
        sendReturn(h)
        bis?.close()
        bos?.close()
        sock?.close()
    }

    /**
     * Returns false only when writing or flushing throws IOException; the pack is built from the
     * header's own fields.
     */
    fun sendPack(header: Header) : Boolean {
        val pack = header.buildPack().toByteArray()
        try {
            bos?.write(pack)
            bos?.flush()
            return true
        } catch (ioe: IOException) {
            verboseERROR("Falha sendPack: ${ioe.message}")
            return false
        }
    }

    /**
     * Polls available() every 100 ms. The single timeout budget of 900 ticks, about 90 s, is
     * shared between waiting for the header and waiting for the body. It returns null on timeout
     * or IOException, an empty array when the reply has no payload, and otherwise the payload
     * bytes.
     */
    fun recvPack(header: Header) : ByteArray? {
        var timeout = 900

        try {
            var avail : Int
            do {
                avail = bis?.available() ?: 0
                if (avail < HEADER_LENGTH) {
                    Thread.sleep(100)
                    timeout--
                }
                if (timeout < 0) {
                    return null
                }
            } while (avail < HEADER_LENGTH)

            val header_data = ByteArray(HEADER_LENGTH)
            bis?.read(header_data,0, HEADER_LENGTH)
            val _data : ByteArray

            // Overwrites the caller's header with the reply's fields, which is how callers later
            // read the reply command from header.cmd.
            header.decode(header_data)
            // pack_len counts 8 bytes beyond the payload; for example pack_len 20 leaves 12
            // payload bytes to read.
            val len = header.pack_len - 8

            if (len <= 0) {
                _data = ByteArray(0)
                return _data
            }

            _data = ByteArray(len)
            var got = 0
            do {
                avail = bis?.available() ?: 0
                if (avail == 0) {
                    Thread.sleep(100)
                    timeout--
                }
                if (timeout < 0) {
                    return null
                }
                // Each read asks for at most what is available and what is still missing, so got
                // never passes len and the array is filled in order.
                got += bis?.read(_data, got, minOf(avail, len - got)) ?: 0
            } while (got < len)

            return _data
        } catch (ioe: IOException) {
            verboseERROR("Falha recvPack: ${ioe.message}")
            return null
        }
    }

    /**
     * Yields null if sending fails, otherwise recvPack's result; either way the header afterwards
     * reflects whatever reply was decoded.
     */
    fun sendReturn(header: Header) : ByteArray? {
        if (!sendPack(header)) {
            return null
        }

        return recvPack(header)
    }

    /**
     * Connects and sends CMD_START_RW with the given payload, returning false on connection
     * failure or no reply. The reply content is not inspected, and the connection stays open until
     * endRWData.
     */
    fun startRWData(pack: ByteArray) : Boolean {
        connect() ?: return false

        val header = Header(CMD_START_RW,session, sequence++, pack.toUByteArray())
        val _data =  sendReturn(header) ?: return false

        return true
    }

    /**
     * A one-byte array holding 0 is the failure marker; getUsers and getEvents treat any result of
     * size 1 as failure.
     */
    fun startReadData(cmd: ByteArray) : ByteArray {
        val _dataerr = ByteArray(1)
        _dataerr[0] = 0
        if (!startRWData(byteArrayOf(0,0,0,0))) {
            return _dataerr
        } else {

            val header = Header(CMD_READ_DATA,session, sequence++, cmd.toUByteArray())
            val _data =  sendReturn(header) ?: return _dataerr

            return _data
        }
    }

    /**
     * Closes a block opened by startRWData: it sends CMD_END_RW in the same session and then
     * disconnects.
     */
    fun endRWData() {
        val header = Header(CMD_END_RW,session, sequence++)
        sendReturn(header)
        disconnect()
    }


    /**
     * Reads a zero-terminated field of at most len bytes starting at off. For bytes A, B, 0 at off
     * with len 24, k stops at 2 on the zero byte and the result is "AB". A field that reaches the
     * array's end has end pulled back to size-1. The bytes are decoded with the platform default
     * charset, and "" is returned when off lies past the data.
     */
    fun getStringFromBytes(_data: ByteArray, off: Int, len: Int) : String {
        if (off >= _data.size) {
            return ""
        }
        var k = 0
        while ((off+k) < _data.size && _data[off+k].toInt() != 0 && (++k) < len) {}
        var end = off+k
        if (end >= _data.size) {
            end = _data.size -1
        }

        return String( _data.copyOfRange(off,end))
    }


    /**
     * Sends one command in the current session with the next sequence number and returns the reply
     * payload, or null when there is no reply.
     */
    fun execute(cmd: UShort, pack: UByteArray? = null) : ByteArray? {
        val header = Header(cmd,session, sequence++, pack)
        val _data =  sendReturn(header) ?: return null
        return _data
    }

    override fun getTime() : Date? {
        connect() ?: return null

        val _data = execute(CMD_GET_TIME) ?: return null

        // The first 4 bytes of the reply are read as an int and passed to ZK.decodeZKTime.
        val zktime = getIntValue(_data, 0)
        val dt = ZK.decodeZKTime(zktime)

        disconnect()
        return dt
    }

    /**
     * Shifts the current local time by diff hours before encoding it, then sends it in its own
     * connect/disconnect session.
     */
    override fun setTime(diff : Int) : Boolean {
        connect() ?: return false

        val dt = Calendar.getInstance()
        dt.add(Calendar.HOUR_OF_DAY, diff)
        val zkt = ZK.encodeZKTime(dt)

        val pack = UByteArray(4)

        // Stores the encoded value least significant byte first: 0x01020304 becomes 04, 03, 02,
        // 01.
        for (i in 0..3) {
            pack[i] = (zkt ushr (8 * i) and 0xFF).toUByte()
        }

        // Any reply counts as success; its payload is not checked.
        val _data = execute(CMD_SET_TIME, pack) ?: return false

        disconnect()

        return true
    }

    override fun  getInfo(jinfo: JSONObject?) {
        if (jinfo == null) {
            return
        }

        val pars1 = arrayOf<String>(
            "~OS=?",
            "ExtendFmt=?",
            "~ExtendFmt=?",
            "ExtendOPLog=?",
            "~ExtendOPLog=?",
            "~Platform=?",
            "~ZKFPVersion=?",
            "WorkCode=?",
            "~SSR=?",
            "~PIN2Width=?",
            "~UserExtFmt=?",
            "BuildVersion=?",
            "AttPhotoForSDK=?",
            "~IsOnlyRFMachine=?",
            "CameraOpen=?",
            "CompatOldFirmware=?",
            "IsSupportPull=?",
            "Language=?",
            "~SerialNumber=?",
            "FaceFunOn=?",
            "~DeviceName=?"
        )

        val pars2 = arrayOf<String>(
            "ZKFaceVersion",
            "~OEMVendor",
            "MAC",
            "~ProductTime"
        )

        // Joins the queries with commas, giving "~OS=?,ExtendFmt=?,..." as one CMD_GET_INFO1
        // payload.
        var strpack = pars1[0]

        for (i in 1..(pars1.size-1)) {
            strpack += "," + pars1[i]
        }


        connect() ?: return

        var _data = execute(CMD_GET_INFO1, strpack.toByteArray().toUByteArray()) ?: return
        var res = _data.toString(charset = Charsets.UTF_8)
        // The reply is parsed as comma-separated key=value entries; entries without '=' are
        // skipped, and only the text between the first and second '=' is kept as the value.
        var tks = res.split(",")

        for (e in tks) {
            var kv = e.split("=")
            if (kv.size < 2) {
                continue
            }

            jinfo.put(kv[0],kv[1])
        }

        // Each name in pars2 is asked for separately with CMD_GET_PARAM. Zero bytes are turned
        // into spaces before decoding, so padding appears as spaces in the stored value.
        for (p in pars2) {
            _data = execute(CMD_GET_PARAM, p.toByteArray().toUByteArray()) ?: return
            for (i in 0.._data.size-1) {
                if (_data[i].toInt() == 0) {
                    _data[i] = ' '.toByte()
                }
            }
            res = _data.toString(charset = Charsets.UTF_8)
            tks  = res.split("=")
            if (tks.size > 1) {
                jinfo.put(tks[0], tks[1])
            }
        }



        _data = execute(CMD_GET_CAPACITY) ?: return
        // Alternates a result key with the byte offset of a 16-bit count in the capacity reply:
        // users at 16, events at 32.
        var capacity = arrayOf("users", "16","events","32")
        for (i in 0..(capacity.size-1) step 2) {
            val v = getUShortValue(_data,capacity[i+1].toInt())
            jinfo.put(capacity[i], v)
        }

        disconnect()
    }

    /**
     * The first 4 bytes give the total byte length of the user records, so qty is that length
     * divided by USER_LENGTH. Record i starts at 4 + i*USER_LENGTH. Decoding stops early, still
     * returning qty, once an offset lies past the data. A repeated code keeps only the last pin in
     * users_map.
     */
    fun decodeUsers(users: JSONArray, _data: ByteArray) : Int {

        val qty  = getIntValue(_data,0) / USER_LENGTH
        users_map.clear()

        for (i in 0..qty-1) {
            val off = (i * USER_LENGTH) + 4
            if (off > _data.size) {
                return qty
            }
            val user = JSONObject()

            var pin = getUShortValue(_data,off + USER_PIN_OFF)
            var name = getStringFromBytes(_data, off + USER_NAME_OFF, USER_NAME_LENGTH)
            var id = getStringFromBytes(_data, off + USER_ID_OFF, USER_ID_LENGTH)
            var type = _data[off + USER_TYPE_OFF]


            user.put("pin", pin)
            user.put("codigo",id)
            user.put("nome",name)
            user.put("type",type)

            users.add(user)
            users_map.put(id,pin)
        }

        return qty
    }

    override fun getUsers() : JSONArray? {

        var pack = byteArrayOf(
            0x01,
            0x09,
            0x00,
            0x05,
            0x00,
            0x00, 0x00,
            0x00,
            0x00, 0x00,
            0x00
        )
        // startReadData opens its own connection; on failure it returns the one-byte marker and no
        // endRWData is sent here.
        var _data = startReadData(pack)

        if (_data.size == 1) {
            return null
        }

        var users = JSONArray()

        decodeUsers(users, _data)

        endRWData()

        return users
    }

    /**
     * Uses the same layout as decodeUsers, with ATTLOG_LENGTH records after a 4-byte length
     * prefix. Each record's fields sit at the fixed offsets below. The method returns the nsr of
     * the last record decoded, or 0 when there are none.
     */
    fun decodeEvents(offs: JSONArray, _data: ByteArray) : Int {
        val NSR_OFF = 0
        val ID_OFF = 2
        val TYPE_OFF = 26
        val DATETIME_OFF = 27

        val qty = getIntValue(_data, 0) / ATTLOG_LENGTH
        var nsr : UShort = 0U

        for (i in 0..qty-1) {
            val ev = JSONObject()

            val off = (i * ATTLOG_LENGTH) + 4

            nsr = getUShortValue(_data, off + NSR_OFF)
            var id = getStringFromBytes(_data, off + ID_OFF, USER_ID_LENGTH)
            val type = _data[off + TYPE_OFF]
            val zktime = getIntValue(_data,off + DATETIME_OFF)
            var dt = ZK.decodeZKTime(zktime)

            // Formats in the JVM's default time zone, so "datahora" is local wall-clock text.
            var sdf : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            ev.put("nsr",nsr)
            ev.put("codigo",id)
            ev.put("type",type)
            ev.put("datahora",sdf.format(dt))

            offs.add(ev)
        }

        return nsr.toInt()
    }

    /**
     * Returns -1 when the read fails, otherwise the last record's nsr as given by decodeEvents.
     */
    override fun getEvents(offs : JSONArray) : Int {
        var pack = byteArrayOf(
            0x01,
            0x17,
            0x27,
            0x00,
            0x00,
            0x00, 0x00,
            0x00,
            0x00, 0x00,
            0x00
        )

        var _data = startReadData(pack)

        if (_data.size == 1) {
            return -1
        }

        var nsr = decodeEvents(offs, _data)

        // Sent inside the still-open read session, before endRWData, after the records have been
        // decoded.
        execute(CMD_MARK_READ)

        endRWData()

        return nsr
    }

    /**
     * getUsers runs its own session first to refill users_map. Then a new session is opened and
     * left open for the update and bio calls; the method returns "" on success and null on
     * failure. closeContext ends it.
     */
    override fun openContext() : String? {
        getUsers()

        if (!startRWData(byteArrayOf(0,0,0,0))) {
            return null
        }

        return ""
    }

    override fun closeContext(ctx: Any?){
        endRWData()
    }


    override fun updateUser(ctx: Any?, juser: JSONObject) : Int {

        var pack = ByteArray(USER_LENGTH)

        val fields =  arrayOf("nome","codigo")
        for (f in fields) {
            if (!juser.containsKey(f)) {
                return IFPONTO_config.FALTA_PARAMETRO.codigo
            }
        }
        // Limits are checked against different units: a name longer than USER_NAME_LENGTH chars is
        // cut to USER_NAME_LENGTH-1 chars, while the code is rejected only when its bytes exceed
        // USER_ID_LENGTH.
        val nome = juser.get("nome").toString().let { if (it.length > USER_NAME_LENGTH) it.substring(0,USER_NAME_LENGTH-1) else it}
        var codigo = juser.get("codigo").toString()
        if (codigo.toByteArray().size > USER_ID_LENGTH) {
            return IFPONTO_config.TAMANHO_PARAMETRO_INVALIDO.codigo
        }
        var pin = users_map.get(codigo)

        // A new pin is searched upward starting at the map size. With an empty map, pin starts at
        // 65535 (-1 as UShort) and the first increment wraps to 0. With pins 0, 1, 3 it tries 3,
        // then settles on 4.
        if (pin == null) {
            pin = (users_map.size - 1).toUShort()
            var keys : Set<String>
            do {
                pin = (pin!!.toInt() + 1).toUShort()
                keys = users_map.filterValues { v -> v == pin }.keys
            } while (keys.size > 0)
            users_map.put(codigo, pin!!)
        }
        // The pin is written least significant byte first into the first two bytes of the record.
        pack[0] = (pin!!.toInt() and 0xFF).toByte()
        pack[1] = (pin!!.toInt() ushr 8).toByte()
        pack[USER_TYPE_OFF] = 1
        val byte_nome = nome.toByteArray()
        byte_nome.copyInto(pack, USER_NAME_OFF, 0, minOf(byte_nome.size, USER_NAME_LENGTH))

        val byte_codigo = codigo.toByteArray()
        byte_codigo.copyInto(pack, USER_ID_OFF, 0)

        val header = Header(CMD_UPDATE_USER,session, sequence++, pack.toUByteArray())
        sendReturn(header)

        // After sendReturn, header.cmd holds the reply's command; anything but CMD_OK, including
        // no reply at all, is reported as an insert error.
        if (header.cmd != CMD_OK) {
           return IFPONTO_config.ERRO_INSERT.codigo
        }

        return 0
    }

    override fun deleteUser(ctx: Any?, juser: JSONObject) : Int {
        return 0
    }

    /**
     * Only entries with both "template" and "vendor" are considered. The first "jpg" entry whose
     * base64 decodes is sent, and then the loop stops. If no such entry is sent,
     * BIO_NAO_ENCONTRADA is returned. Replies to the individual commands are not checked.
     */
    override fun sendUserBio(ctx: Any?, juser: JSONObject) : Int {
        val fields =  arrayOf("codigo","templates")
        for (f in fields) {
            if (!juser.containsKey(f)) {
                return IFPONTO_config.FALTA_PARAMETRO.codigo
            }
        }
        val codigo = juser.get("codigo").toString()

        var arr = juser.get("templates")
        if (arr == null) { return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo }
        val temp_fields = arrayOf("template","vendor")
        val jtemps = arr as JSONArray
        var qty = 0

        for (e in jtemps) {
            val jtemp = e as JSONObject

            var check = true
            for (f in temp_fields) {
                if (!jtemp.containsKey(f)) {
                    check = false
                    break
                }
            }

            if (!check) {
                continue
            }

            val vendor = jtemp.get("vendor")?.toString() ?: ""
            val template = jtemp.get("template")?.toString() ?: ""

            if (vendor == "jpg"){
                val jpg = Util.base642byte(template) ?: continue

                var pack = UByteArray(4)
                fillWithInt(pack,0, jpg.size.toUInt(),4)

                execute(CMD_SEND_USER_PHOTO_SIZE, pack)
                execute(CMD_SEND_USER_PHOTO, jpg.toUByteArray())
                execute(0x77u)

                // The 39-byte pack holds a 4-byte value followed by the file name from offset 4,
                // with the remaining bytes left zero.
                pack = UByteArray(39)
                fillWithInt(pack,0,0x6A4U,4)
                val byte_filename = "${codigo}.jpg".toByteArray().toUByteArray()
                byte_filename.copyInto(pack, 4, 0, byte_filename.size)

                execute(CMD_SEND_PHOTO_FILENAME, pack)
                execute(0x5DEu) //5DE
                qty++
                break
            }
        }

        if (qty < 1) { return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo }

        return 0
    }

    override fun deleteUserBio(ctx: Any?, juser: JSONObject) : Int {
        val fields =  arrayOf("codigo")
        for (f in fields) {
            if (!juser.containsKey(f)) {
                return IFPONTO_config.FALTA_PARAMETRO.codigo
            }
        }
        val codigo = juser.get("codigo").toString()

        val filename = "${codigo}.jpg"
        // One extra byte past the name is left zero as the terminator.
        val pack_fn = UByteArray(filename.length+1)
        val byte_filename = filename.toByteArray().toUByteArray()
        byte_filename.copyInto(pack_fn, 0, 0, byte_filename.size)
        execute(CMD_DELETE_PHOTO, pack_fn)
        execute(0x3F5u)

        return 0
    }

    /**
     * Returns 0 without contacting the device when juser is null or its code is not in users_map,
     * so users must have been loaded by openContext first.
     */
    override fun getUserBio(ctx: Any?, juser: JSONObject?) : Int {
        val fields =  arrayOf("codigo")

        if (juser == null) { return 0 }
            for (f in fields) {
                if (!juser.containsKey(f)) {
                    return IFPONTO_config.FALTA_PARAMETRO.codigo
                }
            }
            val codigo = juser.get("codigo").toString()

            if (users_map.get(codigo) == null) {
                return 0
            }

            val filename = "${codigo}.jpg"
            val pack = ByteArray(filename.length + 1)
            val byte_filename = filename.toByteArray()
            byte_filename.copyInto(pack, 0)

        val header = Header(CMD_GET_USER_PHOTO, session, sequence++, pack.toUByteArray())
        sendReturn(header)

        // header now holds the reply: CMD_OK returns 0 with no templates added, and any command
        // other than 1500 means not found. Only a reply of 1500 leads to a second recvPack, whose
        // payload is taken as the image.
        if (header.cmd == CMD_OK) {
            return 0
        } else if(header.cmd != 1500.toUShort()) {
            return IFPONTO_config.BIO_NAO_ENCONTRADA.codigo
        }

        var jpg = recvPack(header) ?: return IFPONTO_config.ERRO_COMUNICACAO.codigo

        val jtemps = JSONArray()
        val jtemp = JSONObject()

        jtemp.put("vendor","jpg")
        jtemp.put("encode","b64")
        // The image bytes are stored as base64 under "templates", using the same vendor "jpg"
        // shape that sendUserBio accepts.
        jtemp.put("template", Util.byte2base64(jpg))

        jtemps.add(jtemp)

        juser.put("templates", jtemps)

        return 0
    }
}
