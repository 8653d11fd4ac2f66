/*
 * A Swing panel that shows a horizontal progress bar and also serves as the SIIN listener for a
 * standalone window launched from main. Progress callbacks turn a position and a total into a
 * whole-number percentage on the bar. Message callbacks pass each message to a per-day monitor log
 * file. The enable, start, stop, idle, fail and synchronized callbacks do nothing. The bar only
 * exists after init, so progress events that arrive before then are dropped by the null-safe
 * calls.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.ifponto.SIIN
import com.pritadex.ifponto.SIINListener
import com.pritadex.utils.Producer
import com.pritadex.utils.Util
import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JProgressBar
import kotlin.system.exitProcess

class ProgressBarUI : JPanel (), SIINListener {
    var mainPanel: JPanel? = null
    var progressBar: JProgressBar? = null

    /**
     * Builds the UI: an inner panel laid out left to right fills the centre of this panel's
     * BorderLayout and holds the progress bar.
     */
    fun init() {
        this.mainPanel = JPanel()
        layout = BorderLayout()

        // BoxLayout is bound to the container passed to it, so it has to be built for mainPanel
        // and then installed on mainPanel.
        val bl = BoxLayout(this.mainPanel, BoxLayout.X_AXIS)
        this.mainPanel?.layout = bl
        add(this.mainPanel, BorderLayout.CENTER)

        progressBar = JProgressBar()
        mainPanel?.add(progressBar)

        mainPanel?.isVisible = true
        isVisible = true
    }

    internal fun onMessage(scan: Scanner<ScannerPanel>?, msg: String?, panel: ScannerPanel): Int {
        panel.updateMessage(msg)
        return 0
    }

    /**
     * Level and code are ignored. The message plus a newline goes to log/monitor_<yyyyMMdd>.log,
     * named for the current local date, and an IOException is rethrown unchecked.
     */
    override fun onMessage(prod: Producer?, level: Int, msg: String?, code: Int) {
        val dt = DateTimeFormatter.ofPattern("yyyyMMdd")
        val dtNow = LocalDateTime.now()
        try {
            Util.createLogFile("log" + File.separator + "monitor_" + dt.format(dtNow) + ".log", msg + '\n')
        } catch (ex: IOException) {
            throw RuntimeException(ex)
        }
    }

    /**
     * Routes messages that have no code to the four-argument form with code 0.
     */
    override fun onMessage(prod: Producer?, level: Int, msg: String?) {
        onMessage(prod, level, msg, 0)
    }

    override fun onEnable(key: String?) {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onIdle() {
    }

    override fun onFail(message: String) {
    }

    override fun onProgress(progressTotal: Int, progressPos: Int, notify: String?) {
        progressBar?.isStringPainted = true
        // Integer percentage: a position of 3 out of 8 gives 300 / 8 = 37. A total of 0 raises
        // ArithmeticException.
        progressBar?.value = progressPos * 100 / progressTotal;
    }

    override fun onSynchronized() {
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // At least one command-line argument is required, otherwise the usage text is printed
            // and the process exits with status 1.
            if (args.isEmpty() == true) {
                System.err.println("Uso:");
                System.err.println("\t\$ java Scanner -\n");
                exitProcess(1)
            } else {
                val window = JFrame()
                val progressbarui = ProgressBarUI()

                // Fixed startup options for the standalone progress window
                val args = arrayOf(
                    "DB",
                    "conf/ifponto.db",
                    "CLIENTID",
                    "desenvolvimento",
                    "VERBOSITY",
                    "5",
                    "READERS",
                    "5",
                    "WEBHOST",
                    "webhost.example"
                )
                // The database and SIIN instance get the fixed option array that shadows the
                // command-line args, which therefore only matter for the emptiness check. This
                // panel is passed in as their listener.
                val db = IfpontoDB(args, progressbarui)
                val ifponto = SIIN.getInstance(args, db, progressbarui)

                progressbarui.init()
                window.add(progressbarui)
                window.title = "Biodesktop"
                window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
                window.setLocationRelativeTo(null)
                window.size = Dimension(600, 500)
                window.isVisible = true

                // The log directory is created before the database is initialized and opened,
                // since messages they send to this listener are written under log.
                File("log").mkdirs()
                db.init(args, progressbarui)
                db.open(progressbarui)
                // The database is closed only after the SIIN loop returns.
                ifponto?.startSIINLoop()
                db.close()
            }
        }
    }
}
