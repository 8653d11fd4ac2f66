/*
 * Holds byte offsets and lengths for record layouts and numeric command codes, plus little-endian
 * helpers that read 16- and 32-bit values from byte arrays and write integers into them. main
 * builds a JSON config from default pairs overridden by command-line pairs and creates a ZMM220
 * from it. It prints that device's users, then passes one sample user to getBio and prints the
 * list; the user carries a jpg when the photo argument names a readable file.
 */
@file:JvmName("ZMM220Kt")

package com.pritadex.ifponto

import com.pritadex.utils.Util
import org.json.simple.JSONArray
import org.json.simple.JSONObject

val HEADER_LENGTH = 16
val ATTLOG_LENGTH = 40
val USER_LENGTH = 72
val USER_ID_LENGTH = 14
val USER_NAME_LENGTH = 28
var USER_PIN_OFF = 0
    private set
val USER_NAME_OFF = 11
val USER_TYPE_OFF = 39
val USER_ID_OFF = 48
val HEADER_CHECKSUM_POS = 10
val id = 2105692240
val CMD_OK:UShort = 2000u
val CMD_CONNECT:UShort = 1000u
val CMD_DISCONNECT:UShort = 1001u
val CMD_GET_TIME:UShort = 201u
val CMD_SET_TIME:UShort = 202u
val CMD_GET_INFO1:UShort = 501u
val CMD_GET_PARAM:UShort = 11u
val CMD_GET_CAPACITY:UShort = 50u
val CMD_UPDATE_USER:UShort = 8u
val CMD_GET_USER_PHOTO:UShort = 10010u
val CMD_SEND_USER_PHOTO_SIZE:UShort = 1500u
val CMD_SEND_USER_PHOTO:UShort = 1501u
val CMD_SEND_PHOTO_FILENAME:UShort = 110u
val CMD_DELETE_PHOTO:UShort = 10011u
val CMD_START_RW:UShort = 1003u
val CMD_END_RW:UShort = 1002u
val CMD_READ_DATA:UShort = 1503u
val CMD_MARK_READ:UShort = 10008u

@ExperimentalUnsignedTypes
fun getUShortValue(bytes: ByteArray,off: Int): UShort {
    // Fewer than two bytes from off yields 0, the same as a real zero; otherwise bytes 0x34, 0x12
    // give 0x1234.
    if(bytes.size < (off+2)) return 0u
    val ls = bytes[off].toInt() and 0xFF
    val ms = bytes[off + 1].toInt() and 0xFF
    return (ls + ms.shl(8)).toUShort()
}

@ExperimentalUnsignedTypes
fun getIntValue(bytes: ByteArray,off: Int): Int {
    if(bytes.size < (off+4)) return 0
    var v = getUShortValue(bytes,off).toInt() and 0xFFFF
    // Adds the high half times 0x10000, so halves 0x0001 and 0x0002 give 0x20001; a high half of
    // 0x8000 or more wraps the Int negative.
    v += 0x10000 * (getUShortValue(bytes,off+2).toInt() and 0xFFFF)
    return v

}

@ExperimentalUnsignedTypes
fun fillWithInt(pack: UByteArray,off: Int,value: UInt,qtyBytes: Int){
    // Out-of-range offsets write nothing and report nothing.
    if((off < 0) || (off > pack.size - qtyBytes)) return
    // Lowest byte first: 0x1234 with two bytes stores 0x34, 0x12.
    for(x in 0 until qtyBytes) pack[off+x] = (value shr (8 * x) and 0xFFu).toUByte()
}

@ExperimentalUnsignedTypes
fun main(args: Array<String>) {
    var params = arrayOf("nro","1","ip","127.0.0.1","porta","4370")

    val jconf = JSONObject()
    for(x in 0..params.size-1 step 2) jconf.put(params[x],params[x+1])
    // Argument pairs override defaults with the same key; an odd trailing argument is ignored.
    for(x in 0..(args.size/2)-1) jconf.put(args[2*x],args[2*x+1])
    val dev = ZMM220(jconf)
    val users = dev.getUsers()
    println(users)
    val jusers = JSONArray()
    val logs = JSONArray()

    val u = JSONObject()
    u.put("codigo","1")
    u.put("nome","teste bio")
    val filename = Util.getValueFromArgs(args,"photo")
    if(filename != null){
        val jpg =Util.getFileContent(filename)
        if(jpg != null){
            val temp = Util.byte2base64(jpg!!)
            val jtemps = JSONArray()
            val jtemp = JSONObject()
            jtemp.put("vendor","jpg")
            jtemp.put("template",temp)
            jtemps.add(jtemp)
            u.put("templates",jtemps)
        }
    }
    jusers.add(u)
    dev.getBio(jusers)
    println(jusers)
}
