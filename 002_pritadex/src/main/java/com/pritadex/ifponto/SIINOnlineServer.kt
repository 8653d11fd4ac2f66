/*
 * Opens the access database, starts SIIN with this object as listener and runs the HTTP server. On
 * each onIdle it reads the device rows; for every row whose modelo matches an entry of models,
 * ignoring case, it builds an IDAccessOnline, registers it with the HTTP server and starts a
 * DeviceThread for it. All other listener callbacks do nothing.
 */
package com.pritadex.ifponto

import com.pritadex.utils.HttpServer
import com.pritadex.utils.IfaceJSONIter
import com.pritadex.utils.Observer
import com.pritadex.utils.Producer
import com.pritadex.utils.Util
import org.json.simple.JSONArray
import org.json.simple.JSONObject

class SIINOnlineServer(val ctx: LongArray?, val args: Array<out String>): Producer(ctx, args), SIINListener, Runnable {
    var siin: SIIN
    var db: IfpontoDBAcesso
    /**
     * Keyed by the device's nro; holds the latest device and its thread so a later idle pass can
     * look at the previous run.
     */
    val passes = HashMap<String, Pair<PushDevice<IfpontoDBAcesso>, Thread>>()

    init {
        db = IfpontoDBAcesso(args, this)
        db.init(args, this)
        siin = SIIN.getInstance(args, db, this)
    }

    override fun onMessage(producer: Producer, level: Int, message: String, code: Int) {
    }

    override fun onMessage(producer: Producer, level: Int, message: String) {
        onMessage(producer, level, message, 0);
    }

    override fun onEnable(value: String?) {
    }

    override fun onFail(message: String) {
    }

    override fun onProgress(progressTotal: Int, progressPos: Int, notify: String?) {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onSynchronized() {
    }

    override fun onIdle() {
        val jdevs = db.getDevices()

        Util.jsonIter(jdevs,  object: IfaceJSONIter {
            override fun perform(jdev: JSONObject, ctx: Array<Any?>, count: IntArray):Int {

                var found = false
                for (i in 0 .. models.size - 1) {
                    if ("${jdev["modelo"]}".equals(models[i], ignoreCase = true)) {
                        found = true
                        break
                    }
                }
                if (!found) return 0

                // a volta anterior deste equipamento ainda esta em andamento
                val last = passes["${jdev["nro"]}"]
                if (last != null && last.second.isAlive && !last.first.getAlive()) return 0

                val dev = IDAccessOnline(db, jdev)
                val config = IfpontoDB.config
                // Global config is copied onto each new device, overwriting any key of the same
                // name already in dev.config.
                for ((k, v) in config) {
                    dev.config[k] = v
                }

                // Registered before the thread starts, since DeviceThread.run keeps waiting only
                // while HttpServer.isDeviceActive holds for it.
                HttpServer.addDevice(dev)
                passes["${jdev["nro"]}"] = Pair(dev, startDevice(dev))
                return 0
            }
        }, arrayOf(), intArrayOf())
    }

    fun startDevice(dev: PushDevice<IfpontoDBAcesso>): Thread {
        val th = Thread(DeviceThread(db, dev))
        th.start()
        return th
    }

    override fun run() {
        db.open(this)

        val th = Thread(siin, "siin")
        th.start()

        val config = JSONObject()
        for ((k, v) in IfpontoDB.config) {
            config[k] = v
        }

        HttpServer.initServer(config)

        // Keeps this server thread running forever after setup, printing a dot each second.
        while (true) {
            println(".")
            Thread.sleep(1000)
        }

    }

}
