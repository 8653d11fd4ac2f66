/*
 * Attendant role of a Person; data class equality compares name and wa_id.
 */
package com.pritadex.whatsapp

data class Attendant(override val name: String, override val wa_id: String) :
    Person(name, wa_id)
