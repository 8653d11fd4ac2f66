/*
 * Answers HTTP requests from a push device, handling "/iclock/cdata" itself and passing every
 * other path to the ZK base class. A token cookie can set the session first. On cdata, a zero
 * session marks first contact: the body's options go into info, the session is set from this
 * object, and the reply lists push options stamped with the shared seq. Every request updates
 * last.
 */
package com.pritadex.ifponto

import com.pritadex.utils.HttpServer
import com.pritadex.utils.Util
import org.json.simple.JSONObject

class ZKUF200(c: JSONObject?) : ZK(c) {
    override fun response(headers: Array<String>,type: String,path: String,GET: Array<String>,data: String): ByteArray {
        val cookies = HttpServer.getCookies(headers)
        var token = Util.getValueFromArgs(cookies, "token")
        var sess = 0
        var conteudo = "OK\r\n"
        var ret = makeResponse(conteudo)
        // A token longer than five characters sets session to the identity hash of that string
        // object.
        if(token != null && token.length > 5){
            sess = System.identityHashCode(token)
            session = sess
        }
        if(path == "/iclock/cdata"){
            val pushver = PushDevice.getSN(headers,"pushver")
            println("pushver: " + pushver)
            // first contact: send the device its push options
            if(session == 0){
                val options = HttpServer.splitParameters(data,",", "=")
                info = options
                sess = System.identityHashCode(this)
                session = sess
                conteudo =  "GET OPTION FROM:"+PushDevice.getSN(headers,"SN")+'\n'
                conteudo += "ServerVer=2.2.14\n"
                conteudo += "PushProtoVer=2.2.14\n"
                // Both stamps take the shared seq before it is incremented below, so with seq at
                // 83518765 this reply sends 83518765 and the next first contact sends 83518766.
                conteudo += "ATTLOGStamp="+seq+'\n'
                conteudo += "ATTStamp="+seq+'\n'
                conteudo += "OPStamp=1\n"
                conteudo += "PhotoStamp=1\n"
                conteudo += "ErrorDelay=30\n"
                conteudo += "Delay=30\n"
                conteudo += "PushOptionsFlag=1\n"
                conteudo += "TransTimes=00:00;23:59\n"
                conteudo += "TransInterval=1\n"
                conteudo += "TransFlag=1111111111\n"
                conteudo += "TransFlag=TransData AttLogOpLog\tAttPhoto\tEnrollUser\tChgUser\tEnrollFP\tChgFP\tUserPic\t\n"
                conteudo += "Realtime=0\n"
                conteudo += "Encrypt=0\n"
                seq++
            }
            else sess = session
        }
        else return super.response(headers,type,path,GET,data).also { last = System.currentTimeMillis() }
        last = System.currentTimeMillis()
        // A later cdata request skips the block above, so the reply stays "OK\r\n".
        ret = makeResponse(conteudo)
        return ret
    }
}
