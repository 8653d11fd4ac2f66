/*
 * Builds a settings panel inside a titled border. It holds a log-level combo, a scanner model
 * combo taken from a ScannerUI, a progress bar, a read-only scrolling log area and a clear button.
 * Construction only creates the components. init lays them out and attaches the listener to the
 * log-level combo and to both clean buttons. saveIniFile writes IfpontoDB.config to
 * IfpontoDB.INIFILE through Getopts.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.ifponto.SIIN
import com.pritadex.utils.Getopts

import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionListener
import java.io.IOException

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants

import kotlin.system.exitProcess

class OptionsUI(val uiListener: ActionListener) : JPanel(GridBagLayout()) {
    val scannerui = ScannerUI(uiListener)
    /**
     * Entries run from silent to debug, so a higher selected index means more verbose logging.
     */
    val verboseCombo = JComboBox(
        arrayOf("silencioso", "erro fatal", "erro", "alerta", "info", "debug")
    )

    val progressBar = JProgressBar(0, 100)
    var log = JTextArea(10, 28)
    val btClean = JButton("Limpar")
    val btCleanFunc = JButton("Clear Func")

    /**
     * The parameter hides the scannerui field, so the combo placed in the panel is the caller's,
     * not the one built when this panel was constructed.
     */
    fun init(scannerui: ScannerUI) {
        this.layout = GridBagLayout()

        val mainPanel = JPanel()
        mainPanel.layout = GridBagLayout()

        val checkboxPanel = JPanel()
        checkboxPanel.layout = GridBagLayout()
        val progressPanel = JPanel()
        progressPanel.layout = GridBagLayout()

        val logPanel = JPanel()
        logPanel.layout = GridBagLayout()


        verboseCombo.addActionListener(uiListener)

        btClean.addActionListener(uiListener)
        btCleanFunc.addActionListener(uiListener)

        // Every label and control goes in column 0 with 3-pixel insets. Because addCenteredLabel
        // sets gridy to RELATIVE, each one stacks below the one before it.
        val gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.insets = Insets(3, 3, 3, 3)

        // String painting is on but the string is empty, so no percentage text appears. The value
        // 50 is only the starting fill.
        progressBar.isStringPainted = true
        progressBar.string = ""
        progressBar.preferredSize = Dimension(320, 20)
        progressBar.value = 50

        log.lineWrap = true
        log.wrapStyleWord = true
        log.isEditable = false

        val scrollPane = JScrollPane(log)
        scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS

        val CleanPanel = JPanel()

        addCenteredLabel(mainPanel, gbc, "Nível de log")
        // The 120-pixel minimum widths keep these controls visible when the panel is narrower than
        // their 320-pixel preferred width, because GridBagLayout falls back to minimum sizes when
        // space runs short.
        verboseCombo.minimumSize = Dimension(120, verboseCombo.preferredSize.height)
        scannerui.comboScanner.minimumSize = Dimension(120, scannerui.comboScanner.preferredSize.height)
        progressBar.minimumSize = Dimension(120, progressBar.preferredSize.height)
        scrollPane.minimumSize = Dimension(120, scrollPane.preferredSize.height)
        verboseCombo.preferredSize = Dimension(320, verboseCombo.preferredSize.height)
        mainPanel.add(verboseCombo, gbc)

        addCenteredLabel(mainPanel, gbc, "Modelo Hamster")
        scannerui.comboScanner.preferredSize = Dimension(320, scannerui.comboScanner.preferredSize.height)
        mainPanel.add(scannerui.comboScanner, gbc)

        // addCenteredLabel resets gridy to RELATIVE right away, so this row number reaches neither
        // the label nor the panel after it. Both still stack below the previous row.
        gbc.gridy = 11
        gbc.gridx = 0
        addCenteredLabel(mainPanel, gbc, "Tempo de sincronização com o sistema")
        progressPanel.add(progressBar, gbc)
        mainPanel.add(progressPanel, gbc)

        gbc.gridy = 12
        gbc.gridx = 0
        addCenteredLabel(mainPanel, gbc, "Informações do sistema")
        logPanel.add(scrollPane, gbc)
        mainPanel.add(logPanel, gbc)

        // No label comes after this, so gridy 13 stays in force. The clean button's panel
        // therefore lands on row 13, after the eight rows above it.
        gbc.gridy = 13
        gbc.gridx = 0
        CleanPanel.add(btClean, gbc)
        mainPanel.add(CleanPanel, gbc)

        val titledBorder = BorderFactory.createTitledBorder("Configurações")
        mainPanel.border = titledBorder

        val newPreferredSize = Dimension(600, 500)
        mainPanel.preferredSize = newPreferredSize

        this.add(mainPanel)
    }

    /**
     * Changes the caller's constraints as well as using them, so any later add that reuses the
     * same gbc also gets RELATIVE and CENTER.
     */
    fun addCenteredLabel(panel: JPanel, gbc: GridBagConstraints, text: String) {
        gbc.gridy = GridBagConstraints.RELATIVE
        gbc.anchor = GridBagConstraints.CENTER
        panel.add(JLabel(text), gbc)
    }

    fun saveIniFile() {
        try {
            Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE)
        } catch ( ex: IOException){
            // The IOException is wrapped in an unchecked exception and passed on to the caller.
            throw RuntimeException(ex)
        }
    }

}
// teste
fun main() {
    if (args.isEmpty()) {
        System.err.println("Uso:")
        System.err.println("\t$ java Scanner -\n")
        exitProcess(1)
    }
    val biodesk = Biodesk(null, args)
    val window = JFrame()
    // The ScannerUI passed to init is built separately, with the Biodesk as its listener.
    val scannerui = ScannerUI(biodesk)
    val siin = SIIN.getInstance(args,biodesk.db,biodesk)
    biodesk.db.init(args,biodesk)
    biodesk.db.open(biodesk)
    siin.startSIINLoop()
    biodesk.db.close()
    biodesk.optionsui.init(scannerui)
    window.add(biodesk.optionsui)
    window.title = "Biodesktop"
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.setLocationRelativeTo(null)
    window.size = Dimension(600, 500)
    window.isVisible = true
    // pack runs last, so the window takes the layout's preferred size instead of the 600×500 set
    // above.
    window.pack()
}
