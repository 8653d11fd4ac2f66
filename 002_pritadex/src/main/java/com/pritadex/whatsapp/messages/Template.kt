/*
 * Pairs a template name with its ordered parameters, empty by default.
 */
package com.pritadex.whatsapp.messages

data class Template(val name: String, val parameters: List<Parameter> = emptyList())
