/*
 * Runs one push device through a session: it reads the device clock and stores it in seconds,
 * copies new events into the database, pushes up to 50 pending users with their biometrics, then
 * waits while the HTTP server still lists the device and it stays alive. Nothing runs if getTime
 * returns null.
 */
package com.pritadex.ifponto

import com.pritadex.utils.HttpServer
import java.util.Date
import org.json.simple.JSONArray

class DeviceThread(val db: IfpontoDB, val dev: PushDevice<IfpontoDBAcesso>): Runnable {
    fun getEvents() {
        var lastNSR = 0
        val nsr = db.getNsr(dev.codigo)
        dev.currentNSR = nsr
        do {
            val offs = JSONArray()
            lastNSR = dev.getEvents(offs)
            // If the device returns no NSR beyond the stored one, there are no new events, and the
            // loop ends even when the device keeps returning a positive value.
            if (lastNSR <= dev.currentNSR) break;
            val r = db.updateOffs(dev.codigo, offs)
            if (r < 0) break;
            dev.currentNSR = lastNSR
        } while (lastNSR > 0)
    }

    fun sendUsersBio() {

        // Holds the per-user results from sendUsers for updatePendingUsers, and is then handed
        // again to each sendBio call.
        val jres: JSONArray = JSONArray()

        val jusers = db.getPendingUsers(dev.codigo, 50)


        if ((jusers != null) && (jusers.size > 0)) {
            var r = dev.sendUsers(jusers, jres)

            if (r < 0) return
            r = db.updatePendingUsers(dev.codigo, jres)

            r = dev.sendBio(jusers, jres)
            if (r < 0) return

            //Espera para dar tempo de o equipamento processar o recebimento.
            Thread.sleep(1000)

            if (!dev.centralizador) {
                r = dev.sendBio(jusers, jres)
            }
        }

    }

    override fun run() {

        val dt = dev.getTime()
        if (dt == null) return

        dev.setTime_in(dt.time/1000)

        getEvents()
        sendUsersBio()

        dev.setAlive(true)
        while ((HttpServer.isDeviceActive(dev)) && (dev.getAlive())) {
            println("|")
            Thread.sleep(1000)
        }

    }



}
