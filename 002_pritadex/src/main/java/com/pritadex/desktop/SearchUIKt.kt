/*
 * Starts a 600×500 window holding biodesk's search panel, or prints usage and exits with status 1
 * when args is empty.
 */
@file:JvmName("SearchUIKt")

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
    val window = JFrame()
    window.add(biodesk.searchui)
    biodesk.searchui.init()
    window.title = "Biodesktop"
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.setLocationRelativeTo(null)
    window.size = Dimension(600, 500)
    window.isVisible = true
    // The database is initialized, opened and closed in that order, after the window is visible.
    biodesk.db.init(args, biodesk)
    biodesk.db.open(biodesk)
    biodesk.db.close()
}
