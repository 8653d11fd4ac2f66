package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** O Biodesk com o ScannerDummy, dirigido pelos botões (precisa de display: .ci/run sobe um Xvfb). */
class BiodeskTest {
    /**
     * This runs the block on the Swing event thread and waits, so the asserts after it see the
     * finished UI state.
     */
    fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    @Test
    fun searchPicksTheChosenRowThenEnrolAndDeleteItsTemplate() {
        val db = Files.createTempDirectory("biodesk").resolve("ifponto.db")
        val ini = File(IfpontoDB.INIFILE)
        // The ini file is shared outside the test. Its bytes are kept and restored in finally, or
        // the file is deleted if it did not exist before.
        val saved = if (ini.exists()) ini.readBytes() else null
        ini.parentFile.mkdirs()
        val bd = Biodesk(null, arrayOf("-"))
        try {
            // This points the app's database at a temp file, so the test never touches a real one.
            bd.db.init(arrayOf("DB", db.toString()), bd)
            val sql = DriverManager.getConnection("jdbc:sqlite:$db")
            // Both names share the searched prefix, so the search returns two rows and index 1
            // picks the longer one.
            sql.createStatement().executeUpdate("INSERT INTO pessoa(codigo_ifponto,nome,pis) VALUES " +
                "(1,'Ana Maria','111'),(2,'Ana Maria Oliveira Santos','222')")
            fun bios() = sql.createStatement().executeQuery("SELECT p.nome, b.vendor, b.template FROM biometria b " +
                "JOIN pessoa p ON p.id = b.pessoa_id").use { r -> generateSequence { if (r.next()) "${r.getString(1)}|${r.getString(2)}|${r.getString(3)}" else null }.toList() }

            // login (HAMSTER_LIB padrão "ib"), busca de nomes parecidos, escolhe a segunda linha
            edt {
                bd.window.add(bd.loginui)
                bd.loginui.init()
                bd.window.setSize(900, 700)
                bd.window.isVisible = true
                bd.loginui.txt.text = "demo/abc"
                bd.loginui.btn.doClick()
                bd.searchui.search.text = "Ana Maria"
                bd.searchui.searchButton.doClick()
                bd.searchui.searchBox.selectedIndex = 1
            }
            assertTrue(ini.readText().contains("CLIENTID=demo/abc"))
            // Choosing a row writes the full name back into the search field.
            assertEquals("Ana Maria Oliveira Santos", bd.searchui.search.text)
            assertNull(bd.db.selectBioI(bd.db.pessoa_id)) // Verificar sem template: "Biometria não verificada"

            edt { bd.scannerui.btenroll.doClick() }
            // Each row reads as name|vendor|template.
            assertEquals(listOf("Ana Maria Oliveira Santos|dummy|dGVzdGU="), bios())
            assertTrue(bd.scannerui.btenroll.isEnabled)

            edt { bd.scannerui.btdel.doClick() }
            assertEquals(listOf<String>(), bios())

            // outro leitor escolhido, de dois campos (como um fornecedor nativo pode vir): é aberto de novo e cadastra como "dummy"
            val before = bd.scanner
            edt {
                // This is a two-field entry. Choosing it makes Biodesk open a fresh scanner
                // instance, which assertNotSame checks.
                bd.scannerui.comboScanner.addItem(arrayOf("Outro", "com.pritadex.desktop.ScannerDummy"))
                bd.scannerui.comboScanner.selectedIndex = 1
                bd.scannerui.btenroll.doClick()
            }
            assertNotSame(before, bd.scanner)
            assertEquals(listOf("Ana Maria Oliveira Santos|dummy|dGVzdGU="), bios())
            // The template is deleted so the next step starts with no biometria rows.
            edt { bd.scannerui.btdel.doClick() }

            // busca sem resultado: ninguém escolhido
            edt {
                bd.searchui.search.text = "Zzz"
                bd.searchui.searchButton.doClick()
            }
            // A search with no match clears pessoa_id and disables all three scanner buttons.
            assertEquals("", bd.db.pessoa_id)
            assertFalse(bd.scannerui.btenroll.isEnabled || bd.scannerui.btver.isEnabled || bd.scannerui.btdel.isEnabled)
            sql.close()
        } finally {
            edt { bd.window.dispose() }
            if (saved != null) ini.writeBytes(saved) else ini.delete()
        }
    }
}
