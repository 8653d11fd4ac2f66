/*
 * Data for one tree step: optional previous template, entry and function, with a required
 * template.
 */
package com.pritadex.whatsapp

data class Knot(val last_template: String?, val entry: String?, val template: String, val function: String? = null)
