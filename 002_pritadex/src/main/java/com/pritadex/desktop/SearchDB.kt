/*
 * Observer that prints producer messages to standard output. Messages with no code are routed to
 * the coded form. A separate scanner-message method echoes the message to standard error and to
 * the given panel, and returns 0.
 */
package com.pritadex.desktop

import com.pritadex.utils.Observer
import com.pritadex.utils.Producer

class SearchDB: Observer {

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
