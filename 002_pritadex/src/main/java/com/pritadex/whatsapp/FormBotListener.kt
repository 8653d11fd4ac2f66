/*
 * Callback that receives a finished form, its client and the collected answers.
 */
package com.pritadex.whatsapp

import org.json.simple.JSONObject

interface FormBotListener {
    fun onFormFinished(form: Form, client: Person, resp: JSONObject) : Int
}
