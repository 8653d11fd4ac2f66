/*
 * A form is a chain of FormField nodes linked through next, starting at firstField.
 */
package com.pritadex.whatsapp

data class Form(
    val firstField: FormField,
    val name: String = "",
    val url: String = "",
) {
    fun add(field: FormField) {
        this.firstField.addNext(field)
    }

    fun show() {
        // show walks that chain and prints each field name.
        var n: FormField? = firstField
        while (n != null) {
            System.out.println(n.name)
            n = n.next;
        }
    }
}
