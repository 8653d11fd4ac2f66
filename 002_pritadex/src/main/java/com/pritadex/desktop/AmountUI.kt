/*
 * Shows the total counts of biometrics and employees as two labels in a panel docked at the
 * bottom. Both labels read zero until reloadLabel replaces them with counts from a BiodeskDB. init
 * builds the layout and must run before the panel is shown.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionListener

import javax.swing.JLabel
import javax.swing.JPanel

class AmountUI(uiListener: ActionListener) : JPanel() {
    val uiListener: ActionListener

    val mainPanel = JPanel()
    val passPanel = JPanel()

    var qtd_Users = 0
    var qtd_Bio = 0

    val totalBioLabel = JLabel("Total de biometrias: $qtd_Bio")
    val totalFuncLabel = JLabel("Total de funcionários: $qtd_Users")

    fun reloadLabel(db: BiodeskDB) {
        // Integer.parseInt throws NumberFormatException on a non-numeric count; if only the
        // biometrics count fails, the employee label has already been updated.
        qtd_Users = Integer.parseInt(db.qtdUsers())
        totalFuncLabel.text =  "Total de funcionários: $qtd_Users"
        qtd_Bio = Integer.parseInt(db.qtdBio())
        totalBioLabel.text = "Total de biometrias: $qtd_Bio"

        totalBioLabel.repaint()
        totalFuncLabel.repaint()
    }

    fun init() {
        mainPanel.layout = GridBagLayout()
        passPanel.layout = GridBagLayout()
        val gbcTotalBioLabel = GridBagConstraints()
        // Mirrors the second label's 50/450 insets, leaving 100 pixels between the two labels.
        gbcTotalBioLabel.insets = Insets(0,450,0,50)
        val gbcTotalFuncLabel = GridBagConstraints()
        gbcTotalFuncLabel.gridx = 1
        gbcTotalFuncLabel.insets = Insets(0,50,0,450)
        val gbcSearchButton = GridBagConstraints()
        gbcSearchButton.gridx = 2
        gbcSearchButton.anchor = GridBagConstraints.LINE_END
        layout = BorderLayout()


        add(mainPanel, BorderLayout.SOUTH)

        mainPanel.add(totalBioLabel, gbcTotalBioLabel)
        mainPanel.add(totalFuncLabel, gbcTotalFuncLabel)
    }
    init {
        this.uiListener = uiListener
    }
}
