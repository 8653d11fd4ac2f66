/*
 * Delivery stages tracked per Person, starting at NONE.
 */
package com.pritadex.whatsapp

enum class MessageStatus {
    NONE, WAIT, SENT, DELIVERED, READ
}
