/*
 * Handles OptionsUI actions by comparing the event source, by identity, with each known component.
 * Every matched branch prints a line. Only a systemText action also writes IfpontoDB.config to
 * IfpontoDB.INIFILE through Getopts. A null event matches none of the branches.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Getopts
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.io.IOException

class OptionsDB : ActionListener {
    val optionsui = OptionsUI()
    val progressbarui = ProgressBarUI()

    override fun actionPerformed(e: ActionEvent?) {
        if (e?.source === optionsui.checkBio) {
            println( "teste")
        } else if (e?.source === optionsui.checkPassword) {
            println("teste")
        } else if (e?.source === optionsui.checkPhoto) {
            println("teste")
        } else if (e?.source === optionsui.systemText) {
            println("teste")
            try {
                // A failed save is rethrown as an unchecked RuntimeException wrapping the
                // IOException.
                Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE)
            } catch (ex: IOException) {
                throw RuntimeException(ex)
            }
        } else if (e?.source === optionsui.idText) {
            println("teste")
        } else if (e?.source === optionsui.modeloCombo) {
            println("teste")
        }  else if (e?.source === optionsui.logCombo) {
            println("teste")
        }
    }

}
