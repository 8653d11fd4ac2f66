/*
 * Drives a Swing window that captures fingerprints through a pluggable Scanner and stores the
 * templates through BiodeskDB. run() shows the login panel and does one synchronization pass,
 * opening the database before startSIINLoop and closing it after. Pressing the login button builds
 * a CardLayout with a scanner page and an options page, which the menu switches between.
 * actionPerformed routes every Swing event by its source; scanner operations started there report
 * back through the ScannerListener callbacks, which re-enable the button passed as user data. The
 * scanner object is created lazily by openScanner and dropped when another scanner is chosen in
 * the combo.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.ifponto.SIIN
import com.pritadex.ifponto.SIINListener
import com.pritadex.utils.Producer
import com.pritadex.utils.Util

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte

import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.WindowConstants
import kotlin.system.exitProcess

/**
 * Listens to the scanner, every Swing control, the Producer log and the SIIN synchronization, so
 * all callbacks land on this one object and share its panels and fields.
 */
class Biodesk(var ctx: LongArray?, var args: Array<String>) : Producer(ctx, args), ScannerListener<JButton>, ActionListener, SIINListener {
    val db = BiodeskDB(args, this)
    /**
     * Null until openScanner succeeds; it is set back to null on any opening failure and when the
     * scanner combo changes, so the next button press opens a fresh one.
     */
    var scanner: Scanner<JButton>? = null
    val scannerui = ScannerUI(this)
    val loginui = LoginUI(this)
    val optionsui = OptionsUI(this)
    var searchui = SearchUI(this)
    val amountui = AmountUI(this)
    /**
     * A second AmountUI for the options page; pl and plOp each need their own instance because a
     * Swing component has only one parent.
     */
    val amountuiOp = AmountUI(this)
    val menuui = MenuUI(this)
    val mainPanel = JPanel()
    val cardLayout = CardLayout()
    val window = JFrame()
    val pl = JPanel()
    val plOp = JPanel()
    /**
     * One-byte buffer handed to scanner.enroll; performEnroll reads its first byte afterwards,
     * only to print it.
     */
    val quality = ByteArray(1)

    //###################
    //starting scanner imp
    override fun onTemplate(scan: Scanner<JButton>?, vendor: String?, id: String?, templ: ByteArray?, quality: Byte, user_data: JButton?): Int {

        // Keeps the latest template so performEnroll can store it base64-encoded once enrollment
        // finishes.
        scannerui.template = templ

        scannerui.updateMessage("$id  -  Quality: $quality")

        println("$id  -  Ontemplate: $quality")

        return 0
    }

    override fun onImage(scan: Scanner<JButton>?, imageBuf: ByteArray?, width: Int, height: Int, user_data: JButton?): Int {
        if (imageBuf == null)
            return 0

        // The loop runs over the gray image's own buffer, width*height bytes (320x480 gives
        // 153600), so imageBuf must hold at least that many.
        val mgs = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        val pixels = (mgs.raster.dataBuffer as DataBufferByte).data
        val len = pixels.size
        for (i in 0 until len)
            pixels[i] = imageBuf[i]
        scannerui.updateImage(mgs, width, height)

        return 0
    }

    /**
     * Enrollment results go to performEnroll, and a verification result of 0 means a match;
     * whichever branch runs, the button disabled in actionPerformed is re-enabled below.
     */
    override fun onFinished(scan: Scanner<JButton>, result: Int, bt: JButton?): Int {
        when(bt)//o objeto enviado nessa verificação deve ser igual ao
        //objeto enviado na chamada do método
        {
            scannerui.btenroll -> performEnroll()

            scannerui.btver -> {
                if (result != 0)
                    scannerui.updateMessage("Biometria não verificada")
                else
                    scannerui.updateMessage("Biometria confirmada")
            }

            scannerui.bttest -> {
                //o scanner já atualiza a imagem diretamente
            }

            else -> {
            }
        }

        bt?.isEnabled = true

        return 0
    }

    override fun onMessage(scan: Scanner<JButton>, msg: String, bt: JButton?): Int {
        System.err.println(msg)
        scannerui.updateMessage(msg)
        return 0
    }
    //ending scanner imp
    //###################

    //###################
    //starting Producer imp
    override fun onMessage(prod: Producer?, level: Int, msg: String?, code: Int) {
        if (msg == null) return

        // The verbosity combo index is a threshold: with index 2, messages of levels 0 to 2 reach
        // the options log and level 3 does not.
        if (optionsui.verboseCombo.selectedIndex >= level)
            optionsui.log.append("$msg\n")

        // Forwarded whatever the verbosity, so only the on-screen log is filtered.
        super.onMessage(prod, level, msg, code)
    }

    override fun onMessage(prod: Producer?, level: Int, msg: String?) {
        onMessage(prod, level, msg, 0)
    }

    override fun onEnable(key: String?) {

        // A null or empty key replaces the whole log text instead of appending to it.
        if (key == null || key == "") {
            optionsui.log.text = "Ifmodulo não habilitado\r\n"
        }
    }

    //ending Producer imp
    //###################
    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onIdle() {
        // Each idle notification pushes a user update through db.updateUser with its default
        // arguments.
        db.updateUser()
    }

    override fun onFail(message: String) {
    }

    override fun onProgress(progressTotal: Int, progressPos: Int, notify: String?) {
        optionsui.progressBar.isStringPainted = true
        // The bar shows the remaining share: with progressTotal 200 and progressPos 50 it shows
        // 100 - 25 = 75; a progressTotal of 0 throws ArithmeticException from the integer
        // division.
        optionsui.progressBar.value = 100 - progressPos * 100 / progressTotal
        optionsui.progressBar.repaint()
    }

    /**
     * s is a combo entry laid out as label, class name, device argument; s[1] names the Scanner
     * class built by Producer.newObject and s[2] is passed to enumerate.
     */
    private fun openScanner(s: Array<String>) {

        // Returns at once while a scanner is open, so a new combo choice only takes effect after
        // the combo handler clears the field.
        if (scanner != null) return

        try {
            var pos = 0
            val objProps = Array(2) { "" }

            objProps[pos++] = "class"
            objProps[pos] = s[1]

            val obj = Producer.newObject(null, objProps)

            // Objects that are not a Scanner are rejected here, because the cast below cannot
            // check the JButton type argument.
            if (obj == null || obj !is Scanner<*>) {
                System.err.println("Falha ao tentar instanciar: ${s[1]}")
                return
            }

            scanner = obj as Scanner<JButton>
        } catch (e: ClassCastException) {
            System.err.println(e.message)
            return
        }
        scanner?.setListener(this)

        // enumerate, init(0) and getInfo run in this order; a null result or a nonzero init code
        // clears scanner again, so the next press retries from scratch.
        val devs = scanner?.enumerate(s[2]) ?: run {
            System.err.println("Falha enumerate")
            scanner = null
            return
        }

        scanner?.init(0)?.let {
            if (it != 0) {
                System.err.println("Falha init")
                scanner = null
                return
            }
        } ?: run {
            System.err.println("Falha init")
            scanner = null
            return
        }

        val hamsterProps = scanner?.getInfo() ?: run {
            System.err.println("Falha getInfo")
            scanner = null
            return
        }

        // getInfo returns alternating names and values, such as width, 320, height, 480; a
        // trailing name without a value is skipped.
        for (i in hamsterProps.indices step 2)
            if ((i + 1) < hamsterProps.size) {
                println("${hamsterProps[i]}: ${hamsterProps[i + 1]}")
            }

        val mWidth = Util.getIntFromArgs(hamsterProps, "width")
        val mHeight = Util.getIntFromArgs(hamsterProps, "height")

        // The sensor's reported width and height become the preferred size of the image panel.
        scannerui.sPanel.preferredSize = Dimension(mWidth, mHeight)
    }

    fun windowResizeCenter() {
        //pegando largura e altura da janela
        val screenWidth = Toolkit.getDefaultToolkit().screenSize.width
        val screenHeight = Toolkit.getDefaultToolkit().screenSize.height

        // With the size set in run() (screen minus 200 each way), a 1920x1080 screen gives a
        // 1720x880 window, and the position computed below is (100, 100).
        val windowWidth = window.size.width
        val windowHeight = window.size.height

        // Calculando a posicao central
        val x = (screenWidth - windowWidth) / 2
        val y = (screenHeight - windowHeight) / 2

        // Definir nova posicao da janela
        window.setLocation(x, y)
    }

    /**
     * Called from onFinished after scanner.enroll, where lastReturn 0 means success; a null
     * lastReturn counts as failure and is reported as error code 0. On success, any stored
     * template for the selected person is deleted first. The template from onTemplate is then
     * saved under the vendor s[2], or under dummy when the entry has fewer than three fields.
     */
    fun performEnroll() {
        val s = scannerui.comboScanner.selectedItem as Array<String>
        val r = scanner?.lastReturn
        val i = quality[0].toInt()
        val number = scannerui.percentedBox.selectedItem?.toString()?.toInt()
        println("number: $number I: $i - r: $r")
        if (r != 0) {
            scannerui.updateMessage("Não foi possível cadastrar a biometria")
            optionsui.log.append("Erro no scanner: ${Scanner.getErrorMessage(r ?: 0)}\n")
        } else {
            db.deleteBioDesktopI(db.pessoa_id)
            val i2 = db.updateBioI(db.pessoa_id, if (s.size < 3) "dummy" else s[2],"b64", Util.byte2base64(scannerui.template))
            if (i2 != 0)
                scannerui.updateMessage("A biometria não cadastrada")
            else
                scannerui.updateMessage("Biometria cadastrada")
        }
    }

    /**
     * After each synchronization both amount panels reload their counts from the database, and the
     * window is then laid out again.
     */
    override fun onSynchronized() {
        amountui.reloadLabel(db)
        amountuiOp.reloadLabel(db)

        window.revalidate()
        window.repaint()
    }

    /**
     * Called only from the login button handler; builds the scanner page (search on top, scanner
     * in the center, counts at the bottom) and the options page, then registers both as cards.
     */
    fun init(): JPanel {
        // starting using panels
        val scanners = Scanner.getScanners()

        scannerui.init(scanners)
        searchui.init()
        amountui.init()
        amountuiOp.init()

        // setting layout
        pl.layout = BorderLayout()
        plOp.layout = BorderLayout()
        mainPanel.layout = BorderLayout()

        // Adiciona os componentes ao panel
        pl.add(scannerui, BorderLayout.CENTER)
        pl.add(searchui, BorderLayout.NORTH)
        pl.add(amountui, BorderLayout.SOUTH)
        // optionsui.init receives scannerui, which was initialised a few lines above.
        optionsui.init(scannerui)
        plOp.add(optionsui, BorderLayout.CENTER)
        plOp.add(amountuiOp, BorderLayout.SOUTH)

        //mainPanel
        mainPanel.layout = cardLayout
        // These card names must match the strings passed to showPage from the menu handler.
        mainPanel.add(pl, "Scanner Panel")
        mainPanel.add(plOp, "Options Panel")

        return mainPanel
    }
    private fun showPage(page: String) {
        window.revalidate()
        window.repaint()
        cardLayout.show(mainPanel, page)
    }

    /**
     * Shows and centres the window and adds the login panel. It then runs one synchronization pass
     * with the database opened before startSIINLoop and closed after it. Finally it loads CLIENTID
     * and VERBOSITY from the configuration into the login field and the verbosity combo.
     */
    fun run() {
        // Configurando a janela
        window.title = "Biodesktop"
        window.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
        window.isVisible = true

        val screenSize = Toolkit.getDefaultToolkit().screenSize
        window.size = Dimension(screenSize.width - 200, screenSize.height - 200)

        windowResizeCenter()

        //adicionando loginui como primeiro panel apresentado
        window.add(loginui)
        //inicializando o login ui - deverá sempre abrir com este panel
        loginui.init()
        //modulo de sincronizacão
        val siin = SIIN.getInstance(args, db, this)
        //definir algumas peculiaridades da conexão
        db.init(arrayOf(), this)

        db.open(this)
        //sincronização propriamente dita
        siin.startSIINLoop()
        //fechar a conexão após a sincronização
        db.close()

        loginui.txt.text = IfpontoDB.config["CLIENTID"].toString()

        // VERBOSITY must hold an integer string within the combo's index range.
        optionsui.verboseCombo.selectedIndex = IfpontoDB.config["VERBOSITY"].toString().toInt()
    }

    /**
     * Every event passes through all five when blocks, each matching only its own panel's
     * controls, so one click also prints a "sem ação" line from every block it does not belong to.
     */
    override fun actionPerformed(e: ActionEvent) {
        var r: Int? = 0

        var s = scannerui.comboScanner.selectedItem as Array<String>

        // Entries with fewer than three fields are replaced by the ScannerDummy class with the
        // device argument dummy, so openScanner and performEnroll always see three fields here.
        if (s.size < 3) {
            s = Array(3) {""}
            s[0] = "Dummy Java"
            s[1] = "com.pritadex.desktop.ScannerDummy"
            s[2] = "dummy"
        }

        //start ##### optionsui #####
        when (e.source) {
            optionsui.verboseCombo -> {
                // The stored index becomes the threshold that onMessage compares message levels
                // against.
                IfpontoDB.config["VERBOSITY"] = optionsui.verboseCombo.selectedIndex.toString()
                optionsui.saveIniFile()
            }
            optionsui.btClean -> optionsui.log.text = ""

            optionsui.btCleanFunc -> {//not used
            }

            else -> System.err.println("sem ação... optionsui")
        }
        //end ##### optionsui ##### | start ##### menuui #####
        when (e.source) {
            menuui.ScannerMenu -> showPage("Scanner Panel")

            menuui.OptionsMenu -> showPage("Options Panel")

            else -> System.err.println("sem ação... menuui")
        }
        //ending ###### menuui ##### | starting ##### loginui #####
        when (e.source) {
            // The client id is saved to the ini file first; then the login panel gives way to the
            // menu bar and the card panel built by init().
            loginui.btn -> {
                IfpontoDB.config["CLIENTID"] = loginui.txt.text
                optionsui.saveIniFile()
                window.remove(loginui)
                window.jMenuBar = menuui.init()
                window.add(init())
                window.revalidate()
                window.repaint()
            }

            else -> System.err.println("sem ação... loginui")
        }
        //ending ##### loginui ##### | starting ##### scannerui #####
        when (e.source) {

            scannerui.bttest -> {
                scannerui.bttest.isEnabled = false
                openScanner(s)
                // The image arrives through onImage, and onFinished re-enables the button.
                r = scanner?.captureImage(10, scannerui.bttest)
                println(r)
                // O resultado será retornado no metodo retorno onImage().
            }

            scannerui.btdel -> {
                // Nothing in this branch re-enables btdel; selecting a person in searchBox enables
                // it again.
                scannerui.btdel.isEnabled = false
                if (db.deleteBioDesktopI(db.pessoa_id) != 0)
                    scannerui.updateMessage("Usuário não possui biometria")
                else
                    scannerui.updateMessage("A biometria foi removida")
            }

            scannerui.btenroll -> {
                scannerui.btenroll.isEnabled = false
                openScanner(s)
                // The scanner fills quality, and the outcome reaches performEnroll through
                // onFinished.
                r = scanner?.enroll(3, "test", quality, scannerui.btenroll)
            }

            scannerui.btver -> {
                scannerui.btver.isEnabled = false
                // For this device the button stays disabled, and the return also skips the
                // revalidate at the end of the handler.
                if (s[2] == "BioMiniAdvGreen") {
                    scannerui.updateMessage("Verificação não disponível.")
                    return
                }
                openScanner(s)
                val template = db.selectBioI(db.pessoa_id)
                // With no stored template the button is re-enabled here, because no scanner
                // callback will do it.
                if (template != null)
                    r = scanner?.verify(Util.base642byte(template), scannerui.btver)
                else {
                    scannerui.updateMessage("Biometria não verificada")
                    scannerui.btver.isEnabled = true
                }
            }

            scannerui.comboScanner -> {
                // Terminates and forgets the open scanner, so openScanner builds the newly chosen
                // one on the next button press.
                IfpontoDB.config["HAMSTER_LIB"] = scannerui.comboScanner.selectedIndex.toString()
                optionsui.saveIniFile()
                scanner?.terminate()
                scanner = null
            }

            else -> System.err.println("sem ação... scannerui")
        }

        //  starting searchui
        when(e.source) {
            searchui.searchButton -> {
                println(searchui.search.text)
                // The search also refills db.pessoas, so searchBox indexes line up with the
                // records that selectUserI reads.
                searchui.searchStringsBox = db.getUserByNameI(searchui.search.text)
                searchui.searchBox.removeAllItems()
                for (l in searchui.searchStringsBox)
                    searchui.searchBox.addItem(l)
            }

            searchui.searchBox -> {
                val nome = db.selectUserI(searchui.searchBox.selectedIndex)
                if (nome != null)
                    searchui.search.text = nome

                // Enroll, verify and delete stay usable only while a person is selected.
                scannerui.btenroll.isEnabled = nome != null
                scannerui.btver.isEnabled = nome != null
                scannerui.btdel.isEnabled = nome != null
            }

            else -> System.err.println("sem ação... searchui")
        }
        //ending searchui

        //non immediate changes
        window.revalidate()
        window.repaint()
    }
}

fun start(ctx: LongArray?, args: Array<String>): Any {
    // At least one argument is required, otherwise the process exits with status 1.
    if (args.isEmpty()) {
        System.err.println("Uso:")
        System.err.println("\t$ java Scanner -\n")
        exitProcess(1)
    }
    try {
        // A failed load of the native scanner library is only reported, and the window still
        // starts.
        System.loadLibrary("scanner")
    } catch (ule: UnsatisfiedLinkError) {
        System.err.println("Falha ao tentar carregar scanner (.so/.dll)")
    }
    val biodesk = Biodesk(ctx, args)
    biodesk.run()
    return biodesk
}

fun main(args: Array<String>) {
    start(null, args)
}
