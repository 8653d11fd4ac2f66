/*
 * Builds a login panel with a label, a text field, and login and cancel buttons, plus a test entry
 * point that shows it in a window. The panel stays empty until init lays out the components. init
 * also attaches the listener given at construction, but only to the login button.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionListener

import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants

import kotlin.system.exitProcess

class LoginUI(val uiListener: ActionListener) : JPanel() {
    val mainPanel = JPanel()
    val l = JLabel("CLIENTID")
    val txt = JTextField(15)
    val btn = JButton("login")
    val btnCancel = JButton("Cancelar")

    fun init() {
        l.horizontalAlignment = SwingConstants.CENTER
        mainPanel.layout = GridBagLayout()

        // One GridBagConstraints is reused for every cell, so each field keeps its last value. For
        // example, the HORIZONTAL fill set for the text field also applies to both buttons.
        val gbc = GridBagConstraints()
        gbc.anchor = GridBagConstraints.CENTER
        gbc.insets = Insets(5, 0, 5, 0)

        mainPanel.add(l, gbc)

        gbc.gridy = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.gridwidth = 2
        mainPanel.add(txt, gbc)

        gbc.gridy = 2
        gbc.gridwidth = 1
        gbc.insets = Insets(5, 0, 0, 0)
        mainPanel.add(btn, gbc)

        // Only the cancel button moves to column 1, which puts it beside the login button on row
        // 2.
        gbc.gridx = 1
        gbc.gridy = 2
        gbc.insets = Insets(5, 5, 0, 0)
        mainPanel.add(btnCancel, gbc)

        layout = BorderLayout()
        add(mainPanel, BorderLayout.CENTER)

        isVisible = true

        btn.addActionListener(uiListener)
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
    val window = JFrame()
    window.add(biodesk.loginui)
    window.title = "Biodesktop"
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.setLocationRelativeTo(null)
    window.size = Dimension(600, 500)
    window.isVisible = true
    // init runs after the window is already visible. The database is then initialised, opened and
    // closed straight away.
    biodesk.loginui.init()
    biodesk.db.init(args, biodesk)
    biodesk.db.open(biodesk)
    biodesk.db.close()
}
