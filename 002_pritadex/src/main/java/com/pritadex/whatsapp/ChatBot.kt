/*
 * A chat that also keeps a reassignable attendant for its client.
 */
package com.pritadex.whatsapp

class ChatBot(override val wamid: String, override val client: Person, var attendant: Attendant) :
    Chat(wamid, client)
