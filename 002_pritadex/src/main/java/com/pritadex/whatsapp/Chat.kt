/*
 * Base conversation with one client; last defaults to creation time in milliseconds.
 */
package com.pritadex.whatsapp

open class Chat(
    open val wamid: String,
    open val client: Person,
    var last: Long = System.currentTimeMillis()
)
