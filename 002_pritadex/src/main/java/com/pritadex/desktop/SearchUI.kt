/*
 * Builds a search bar: a text field, a selection box and a button in one horizontal row at the top
 * of the panel. Only the button and the box send events to the listener given to the constructor.
 * init does all layout and wiring and should be called once.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField

class SearchUI(val uiListener: ActionListener) : JPanel() {

    val mainPanel: JPanel = JPanel()

    /**
     * Always null, so the text field starts empty.
     */
    val searchString: Nothing? = null

    val searchButton: JButton = JButton("search")

    val search: JTextField = JTextField(searchString)

    var searchStringsBox = arrayOf<String>()

    /**
     * Starts with no items because searchStringsBox is empty.
     */
    val searchBox: JComboBox<String> = JComboBox(searchStringsBox)

    fun init() {
        val bl = BoxLayout(mainPanel, BoxLayout.X_AXIS)
        mainPanel.layout = bl
        this.setLayout(BorderLayout())
        this.searchButton.addActionListener(uiListener)
        this.searchBox.addActionListener(uiListener)
        this.add(this.mainPanel, BorderLayout.NORTH)
        this.mainPanel.add(this.search)
        this.mainPanel.add(this.searchBox)
        this.mainPanel.add(this.searchButton)
        this.mainPanel.isVisible = true
        this.isVisible = true
    }

}
