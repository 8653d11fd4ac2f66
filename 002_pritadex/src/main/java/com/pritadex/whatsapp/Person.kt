/*
 * A contact identified by name and wa_id, with mutable availability, message status, last
 * timestamp and last template.
 */
package com.pritadex.whatsapp

open class Person(open val name: String, open val wa_id: String, var available: Boolean = false,
                  var message_status: MessageStatus = MessageStatus.NONE, var last: Long = 0L,
                  var last_template: String? = null) {
    /**
     * Only name and wa_id count; the mutable fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is Person) {
            if (other.name == name && other.wa_id == wa_id) {
                return true
            }
        }
        return false
    }
}
