/*
 * Reads the user count and the biometric count through AmountUI's database and returns the first
 * record's field as a string. An empty string comes back when the query yields nothing, and in
 * that case a notice is posted to the ScannerUI panel. Producer messages are printed, and scanner
 * messages go to standard error and to the panel.
 */
package com.pritadex.desktop

import com.pritadex.utils.Observer
import com.pritadex.utils.Producer
import org.json.simple.JSONObject

class AmountDB: Observer {
    val scannerui = ScannerUI()
    val amountui = AmountUI()

    fun getQtdUsers():String  {

        amountui.db.open(this)
        val result = amountui.db.getQtdUsers()

        // The loop returns on its first pass, so only result[0] is used. If qtd_pessoa holds 42
        // the result is "42", and a missing key gives "null" through the string template.
        if (result != null && result.isNotEmpty()) {
            for (i in 0 until result.size) {
                // An element that is not a JSONObject throws ClassCastException here.
                val reg = result[i] as JSONObject
                amountui.db.close()
                return "${reg["qtd_pessoa"]}"
            }
        } else {
            scannerui.sPanel.updateMessage("Não houve retorno na quantidade de usuários")
        }

        return ""
    }

    fun getQtdBio(): String {

        amountui.db.open(this)
        val result = amountui.db.getQtdBio()
        // Same pattern as getQtdUsers, reading the qtd_bio field of the first record.
        if (result != null && result.isNotEmpty()) {
            for (i in 0 until result.size) {
                val reg = result[i] as JSONObject
                amountui.db.close()
                return "${reg["qtd_bio"]}"
            }
        } else {
            scannerui.sPanel.updateMessage("Não houve retorno na quantidade de biometrias")
        }

        return ""
    }

    @JvmName("onMessage1")
    fun onMessage(scan: Scanner<ScannerPanel>, msg: String, panel: ScannerPanel): Int {
        System.err.println(msg)
        panel.updateMessage(msg)
        return 0
    }

    override fun onMessage(prod: Producer, level: Int, msg: String) {
        onMessage(prod,level,msg,0)
    }

    override fun onMessage(prod: Producer, level: Int, msg: String, code: Int) {
        println(msg)
    }

}
