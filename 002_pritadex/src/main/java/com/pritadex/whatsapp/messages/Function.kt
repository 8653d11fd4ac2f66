/*
 * Pairs a callable that maps the bot and string arguments to strings with its name and
 * description.
 */
package com.pritadex.whatsapp.messages

import com.pritadex.whatsapp.WhatsappBot

/**
 * Outputs defaults to an empty array; generated equality compares arrays by reference.
 */
data class Function (val function : ((WhatsappBot, Array<String>) -> Array<String>), val name : String, val description: String, val outputs: Array<String> = arrayOf())
