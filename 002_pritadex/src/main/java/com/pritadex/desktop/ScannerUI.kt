/*
 * Builds a Swing panel with a row of controls (a scanner list, four buttons and a 1–10 selector)
 * above a centered message label and image area. Every control sends its events to the single
 * listener given to the constructor. Call init once before the panel is shown. init lays out the
 * panels and fills the scanner list before attaching listeners. Afterwards, updateMessage and
 * updateImage change what the label and image area show.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Graphics
import java.awt.Image
import java.awt.event.ActionListener
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants

class ScannerUI(val uiListener: ActionListener) : JPanel() {

    // Placeholder entry until the real scanner list is loaded
    var comboScanner: JComboBox<Array<String>> = JComboBox(arrayOf(arrayOf("", "")))
    val bttest: JButton = JButton("Testar")
    val btenroll: JButton = JButton("Cadastrar")
    val btdel: JButton = JButton("Deletar")
    val btver: JButton = JButton("Verificar")
    val sPanel: JPanel = JPanel()
    var template: ByteArray? = null
    val mainPanel: JPanel = JPanel()
    val secPanel: JPanel = JPanel()
    val percentedBox: JComboBox<String> = JComboBox(arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"))
    private val label: JLabel = JLabel()
    private val imageLabel: JLabel = JLabel()

    /**
     * Each scanner is a string array, and only its first element is shown. The starting selection
     * comes from the "HAMSTER_LIB" config value read as an integer, or 0 if that value is absent
     * or not a number. This replaces comboScanner with a new box, so it must run before listeners
     * are attached or the box is added to secPanel, as init does.
     */
    fun initScannerListbox(scanners: Array<Array<String>>) {
        var lcr: ListCellRenderer<Array<String>> =  ListCellRenderer<Array<String>> { JList, value, index, isSelected, cellHasFocus ->
            JLabel(value[0])
        }
        comboScanner = JComboBox(scanners)
        comboScanner.setRenderer(lcr)
        comboScanner.setSelectedIndex(IfpontoDB.config?.get("HAMSTER_LIB")?.toIntOrNull() ?: 0)
    }

    /**
     * The offsets center the image inside imageLabel's current size, for example a 300-wide label
     * and a 200-wide image give x = 50. The image is shown twice: as a scaled icon on imageLabel,
     * and drawn directly onto sPanel's graphics. Because of that direct draw, sPanel must already
     * be on screen when this is called.
     */
    fun updateImage(img: BufferedImage, width: Int, height: Int) {
        val x = (imageLabel.width - width) / 2
        val y = (imageLabel.height - height) / 2
        val scaledImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH)
        imageLabel.icon = ImageIcon(scaledImage)
        imageLabel.horizontalAlignment = SwingConstants.CENTER
        imageLabel.setBounds(x, y, width, height)
        imageLabel.repaint()
        val g: Graphics = sPanel.graphics
        g.drawImage(img, 0, 0, width, height, null)
        repaint()
        revalidate()
    }

    fun updateMessage(msg: String) {
        label.text = msg
        label.horizontalAlignment = SwingConstants.CENTER
        label.repaint()
        label.revalidate()
    }

    /**
     * The same GridBagConstraints is reused. The label goes at row 0, and imageLabel and sPanel at
     * row 1.
     */
    fun init(scanners: Array<Array<String>>) {
        layout = BorderLayout(0, 0)
        val centerPanel = JPanel()
        centerPanel.layout = GridBagLayout()
        sPanel.layout = GridBagLayout()
        val panelSize = Dimension(50, 50)
        centerPanel.preferredSize = panelSize
        val gbc = GridBagConstraints()
        centerPanel.add(label, gbc)
        gbc.gridy = 1
        sPanel.add(imageLabel, gbc)
        centerPanel.add(sPanel, gbc)
        mainPanel.add(secPanel)
        add(centerPanel, BorderLayout.CENTER)
        add(mainPanel, BorderLayout.NORTH)
        initScannerListbox(scanners)

        bttest.addActionListener(uiListener)
        btenroll.addActionListener(uiListener)
        // Enroll, verify and delete start disabled, so only test can be pressed at first.
        btenroll.setEnabled(false)
        btver.addActionListener(uiListener)
        btver.setEnabled(false)
        btdel.addActionListener(uiListener)
        btdel.setEnabled(false)
        percentedBox.addActionListener(uiListener)
        comboScanner.addActionListener(uiListener)
        // This runs after the listener is attached, so choosing "6" also fires an action event to
        // uiListener.
        percentedBox.setSelectedIndex(5)
        secPanel.add(comboScanner)
        secPanel.add(bttest)
        secPanel.add(btenroll)
        secPanel.add(btver)
        secPanel.add(btdel)
        secPanel.add(percentedBox)
    }

}
