/*
 * Two constants, WA_ID and NAME, naming a person's fields.
 */
package com.pritadex.whatsapp

enum class PERSONCSV {
    WA_ID, NAME
}
