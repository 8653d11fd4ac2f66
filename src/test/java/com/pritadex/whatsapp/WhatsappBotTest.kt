package com.pritadex.whatsapp

import com.pritadex.stubs.WhatsAppCloudStub
import com.pritadex.whatsapp.messages.Currency
import com.pritadex.whatsapp.messages.DateTime
import com.pritadex.whatsapp.messages.Dummy
import com.pritadex.whatsapp.messages.Template
import com.pritadex.whatsapp.messages.Text
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** O bot de um chamador: responde cada mensagem do webhook pelo formulario aberto do cliente. */
class Bot(args: Array<String>) : WhatsappBot(null, args), FormBotListener {
    var finished: JSONObject? = null
    override fun onFormFinished(form: Form, client: Person, resp: JSONObject): Int {
        finished = resp
        return 0
    }
    /**
     * Messages from a client with no open FormBot give false.
     */
    fun onWebhook(json: JSONObject) = process(json) { wamid, name, wa_id, type, media_id, text ->
        (getClientChat(wa_id) as? FormBot)?.sendNext(this, text) ?: false
    }
}

class WhatsappBotTest {
    /**
     * Port 0 picks a free port. Only token "tok" is accepted, so bot("errado") gets -1.
     */
    val stub = WhatsAppCloudStub(0, "tok")
    /**
     * Admins are a semicolon-separated list.
     */
    fun bot(token: String = "tok") = Bot(arrayOf("phoneNumberID", "123", "token", token,
        "host", "http://127.0.0.1:${stub.port}/", "admins", "5511;5522"))

    /**
     * One contact named Ana; phone_number_id 123 matches the bot's phoneNumberID.
     */
    fun hook(wa_id: String, msgs: String) = JSONParser().parse("""{"object":"whatsapp_business_account",
        "entry":[{"id":"1","changes":[{"field":"messages","value":{"messaging_product":"whatsapp",
        "metadata":{"phone_number_id":"123"},"contacts":[{"profile":{"name":"Ana"},"wa_id":"$wa_id"}],
        "messages":[$msgs]}}]}]}""") as JSONObject

    @After
    fun stop() = stub.stop()

    @Test
    fun sendsThroughCloudStandIn() {
        val bot = bot()
        assertEquals(0, bot.sendText("5599", "Oi"))
        // Currency 12500 arrives as amount_1000 12500: the amount is passed as given, not scaled.
        val t = Template("pedido", listOf(Text("Ana"), Currency(12500, "R$ 12,50"), DateTime("hoje")))
        assertEquals(0, bot.sendTemplate("5599", t))
        assertEquals(0, bot.sendMedia("5599", "image", "m1", "foto"))
        // hello sends a template named "hello" to the "from" argument.
        Dummy().getFunction("hello")!!(bot, arrayOf("from", "5598"))
        // The rejected send records nothing, so the stub holds only four messages.
        assertEquals(-1, bot("errado").sendText("5599", "Oi"))

        val msgs = stub.messages
        assertEquals(listOf("text", "template", "image", "template"), msgs.map { it["type"] })
        assertEquals("Oi", (msgs[0]["text"] as JSONObject)["body"])
        val comp = ((msgs[1]["template"] as JSONObject)["components"] as JSONArray)[0] as JSONObject
        val pars = comp["parameters"] as JSONArray
        assertEquals("Ana", (pars[0] as JSONObject)["text"])
        assertEquals(12500L, ((pars[1] as JSONObject)["currency"] as JSONObject)["amount_1000"])
        assertEquals("hoje", ((pars[2] as JSONObject)["date_time"] as JSONObject)["fallback_value"])
        assertEquals("m1", (msgs[2]["image"] as JSONObject)["id"])
        assertEquals("hello", (msgs[3]["template"] as JSONObject)["name"])
        assertEquals("5598", msgs[3]["to"])
    }

    @Test
    fun parsesWebhook() {
        val bot = bot()
        val got = mutableListOf<List<String>>()
        val res = bot.process(hook("5599", """{"id":"w1","type":"text","text":{"body":"Ola"}},
            {"id":"w2","type":"image","image":{"id":"m9"}}""")) { a, b, c, d, e, f -> got.add(listOf(a, b, c, d, e, f)) }
        assertEquals("OK", res[0])
        // Missing fields come as "": no media id for text, no body for image.
        assertEquals(listOf(listOf("w1", "Ana", "5599", "text", "", "Ola"), listOf("w2", "Ana", "5599", "image", "m9", "")), got)
        val bad = JSONObject()
        bad["object"] = "page"
        bad["entry"] = JSONArray()
        // An object other than whatsapp_business_account gives "error".
        assertEquals("error", bot.process(bad) { _, _, _, _, _, _ -> true }[0])
    }

    @Test
    fun formCollectsAnswers() {
        val bot = bot()
        val first = FormField("nome", "Qual o seu nome?", null)
        val form = Form(first, "cadastro")
        val city = FormField("cidade", "Qual a sua cidade?", null)
        city.addFromTo(arrayOf("sp", "Sao Paulo"))
        form.add(city)
        form.add(FormField("idade", "Qual a sua idade?", null))
        assertTrue(bot.addFormBot("w0", Person("Ana", "5599"), form, bot).sendNext(bot))
        bot.onWebhook(hook("5599", """{"id":"w1","type":"text","text":{"body":"Ana"}}"""))
        assertEquals(null, bot.finished)
        bot.onWebhook(hook("5599", """{"id":"w2","type":"text","text":{"body":"SP"}}"""))
        assertEquals(null, bot.finished)
        bot.onWebhook(hook("5599", """{"id":"w3","type":"text","text":{"body":"30"}}"""))
        val resp = bot.finished!!
        assertEquals("Ana", resp["nome"])
        assertEquals("Sao Paulo", resp["cidade"])
        assertEquals("30", resp["idade"])
        // The client's wa_id is added to the answers.
        assertEquals("5599", resp["wa_id"])
        assertEquals(listOf("Qual o seu nome?", "Qual a sua cidade?", "Qual a sua idade?"),
            stub.messages.map { (it["text"] as JSONObject)["body"] })
    }

    @Test
    fun readsCsvListsAndMenuTree() {
        val bot = bot()
        assertTrue(bot.isAdmin("5522"))
        assertFalse(bot.isAdmin("5533"))
        // A line without a name ("sem-nome") is skipped, leaving 2 attendants, yet the result is
        // still true.
        assertTrue(bot.resetAttendants("5533;Maria\n5544;Joao\nsem-nome"))
        assertEquals("Joao", bot.getAttendant("5544")?.name)
        assertEquals(2, bot.attendants.size)
        val tree = Tree()
        // Empty fields show as null, and the list begins with "\n".
        assertTrue(tree.resetTree("hello;1;menu;getTrees\n;;hello;"))
        assertEquals("\nhello : 1 : menu : getTrees\nnull : null : hello : null", tree.getKnotList())
        // knots[0].function is "getTrees", which gives an empty array here.
        assertEquals(0, Dummy().getFunction(tree.knots[0].function!!)!!(bot, arrayOf())!!.size)
        assertEquals(null, Dummy().getFunction("naoExiste"))
    }
}
