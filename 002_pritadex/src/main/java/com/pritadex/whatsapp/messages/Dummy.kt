/*
 * Test engine with one function, hello, which sends the "hello" template to the args' "from" value
 * and returns one reply.
 */
package com.pritadex.whatsapp.messages

import com.pritadex.utils.Util
import com.pritadex.whatsapp.WhatsappBot

class Dummy : Engine() {
    override fun getFunctions(): Array<Function> {
        return arrayOf(
            Function(::hello, "hello", "Funcao Teste", arrayOf())
        )
    }

    fun hello(wa: WhatsappBot, args: Array<String>) : Array<String> {
        val from = Util.getValueFromArgs(args, "from")

        val temp = Template("hello")
        wa.sendTemplate(from, temp)

        return arrayOf("Oi")
    }



}
