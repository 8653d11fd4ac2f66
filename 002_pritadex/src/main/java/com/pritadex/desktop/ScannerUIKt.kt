/*
 * Starts a 600×500 window showing ScannerUI, or prints usage and exits with status 1 when args is
 * empty. The database is set up only after the window is visible.
 */
@file:JvmName("ScannerUIKt")

package com.pritadex.desktop

import java.awt.Dimension
import javax.swing.JFrame
import kotlin.system.exitProcess

fun main() {
    if (args.size == 0) {
        System.err.println("Uso:")
        System.err.println("\t\$ java Scanner -\n")
        exitProcess(1)
    }

    val biodesk = Biodesk(null, args)
    val scannerui = ScannerUI(biodesk)
    BiodeskDB(args, biodesk)
    val window = JFrame()
    // The whole argument array becomes one scanner entry, so the list shows args[0].
    scannerui.init(arrayOf(args))
    window.add(scannerui)
    window.title = "Biodesktop"
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.setLocationRelativeTo(null)
    window.size = Dimension(600, 500)
    window.isVisible = true
    biodesk.db.init(args, biodesk.db)
}
