/*
 * Builds a menu bar holding one menu with Scanner and Options items, both reporting to the
 * listener given at construction, plus a test entry point. init fills the menu and returns the bar
 * itself, so a caller can add it directly. Calling init twice registers the listener twice on each
 * item.
 */
package com.pritadex.desktop

import java.awt.Dimension
import java.awt.event.ActionListener

import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel

import kotlin.system.exitProcess

class MenuUI(val uiListener: ActionListener) : JMenuBar() {

    val mainPanel = JPanel()
    val menu = JMenu("Menu")
    val ScannerMenu = JMenuItem("Scanner")
    val OptionsMenu = JMenuItem("Opções")

    fun init(): JMenuBar {
        menu.add(ScannerMenu)
        menu.add(OptionsMenu)

        ScannerMenu.addActionListener(uiListener)
        OptionsMenu.addActionListener(uiListener)

        add(menu)

        return this
    }
}

// Teste
fun main() {
    if (args.isEmpty()) {
        System.err.println("Uso:")
        System.err.println("\t$ java Scanner -\n")
        exitProcess(1)
    }
    val biodesk = Biodesk(null, args)
    // In this test the database is opened and closed before any window is built.
    biodesk.db.init(args, biodesk)
    biodesk.db.open(biodesk)
    biodesk.db.close()
    val window = JFrame()
    biodesk.menuui.init()
    window.add(biodesk.menuui)
    window.title = "Biodesktop"
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.size = Dimension(600, 500)
    window.setLocationRelativeTo(null)
    window.isVisible = true
}
