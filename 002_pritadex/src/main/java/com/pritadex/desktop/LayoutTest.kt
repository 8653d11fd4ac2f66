/*
 * Shows a window with a single icon button that asks for a password and reports whether it
 * matched. All components are built inside invokeLater, on the Swing event thread. The button's
 * listener passes the dialog's answer to isPasswordCorrect and picks the message to show from its
 * result.
 */
package com.pritadex.desktop

import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

fun main() {
    SwingUtilities.invokeLater {
        val frame = JFrame("Password Button Example")
        frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE

        // A relative file name like this one is resolved against the process's working directory.
        val icon = ImageIcon("password_icon.png") // Substitua com o caminho da sua imagem de ícone
        val passwordButton = JButton(icon)

        passwordButton.addActionListener {
            // Cancelling the dialog returns null, which isPasswordCorrect counts as a mismatch.
            val password = JOptionPane.showInputDialog(frame, "Digite a senha:")

            if (isPasswordCorrect(password)) {
                JOptionPane.showMessageDialog(frame, "Senha correta!")
            } else {
                JOptionPane.showMessageDialog(frame, "Senha incorreta. Tente novamente.")
            }
        }

        frame.contentPane.add(passwordButton)

        frame.pack()
        // Called after pack so the frame already has its final size when it is centered on the
        // screen.
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
    }
}

private fun isPasswordCorrect(password: String?): Boolean {
    // Lógica para verificar a senha (você pode implementar sua própria lógica aqui)
    return "password" == password
}
