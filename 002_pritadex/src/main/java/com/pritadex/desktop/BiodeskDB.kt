/*
 * Wraps IfpontoDB queries for the desktop UI and opens the connection for each query. It keeps the
 * last name search in pessoas and the chosen person's id in pessoa_id, so getUserByNameI must run
 * before selectUserI, whose index refers to that search. Queries return JSON arrays, and the first
 * record supplies the returned field.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Observer

import org.json.simple.JSONArray
import org.json.simple.JSONObject

class BiodeskDB(args: Array<String>, obs: Observer) : IfpontoDB(args, obs) {
    /**
     * Empty until a person is selected; Biodesk passes it to the delete, enroll and verify
     * queries.
     */
    var pessoa_id: String? = ""
    var pessoas = JSONArray()

    fun getUserByNameI(nome: String?): Array<String> {
        open(this)

        val result = getUserByName(nome)
        pessoas = result ?: JSONArray()

        // An empty or failed search still yields one empty entry, and pessoas is left empty, so
        // any later index finds no record.
        if (result == null || result.size == 0)
            return arrayOf("")

        val array = Array(result.size) {""}
        for (u in 0 until array.size) {
            val reg = result[u] as JSONObject?
            val nome = reg?.get("nome").toString()
            val pis = reg?.get("pis").toString()
            // Names of 20 characters or more are left out of the label; a 25-character name shows
            // only "PIS: " and the pis.
            val format = if (nome.length < 20)
                "Nome: $nome PIS: $pis"
            else
                "PIS: $pis"
            array[u] = format
        }

        close()

        return array
    }

    // pessoa escolhida na lista da última busca; retorna o nome ou null
    fun selectUserI(index: Int): String? {
        // An index outside the last result, such as -1 from an empty combo, gives null and resets
        // pessoa_id to an empty string.
        val reg = pessoas.getOrNull(index) as? JSONObject

        pessoa_id = reg?.get("id")?.toString() ?: ""
        println("pessoa id: $pessoa_id")

        return reg?.get("nome")?.toString()
    }

    fun qtdUsers(): String {
        open(this)

        val result = getQtdUsers()

        if (result == null || result.size == 0)
            return ""

        val reg = result[0] as JSONObject?

        close()
        // A missing field or record yields the text "null" rather than an empty string.
        return "${reg?.get("qtd_pessoa")}"
    }

    fun qtdBio(): String {
        open(this)

        val result = getQtdBio()

        if (result == null || result.size == 0)
            return ""

        val reg = result[0] as JSONObject?

        close()
        return "${reg?.get("qtd_bio")}"
    }

    fun updateBioI(pessoa_id: String?, vendor: String?, encode: String?, template: String?): Int {
        open(this)

        updateBio(pessoa_id, vendor, encode, template)

        close()

        return 0
    }

    fun selectBioI(pessoa_id: String?): String? {
        open(this)
        val result = selectBio(pessoa_id)?: run {
            return null
        }

        if (result.size == 0)
            return null

        close()
        val reg = result[0] as JSONObject?

        return "${reg?.get("template")}"
    }

    fun deleteBioDesktopI(pessoa_id: String?): Int {
        open(this)
        val result = deleteBioDesktop(pessoa_id)?: run {
            return -1
        }

        close()

        return 0
    }

    /**
     * Biodesk.onIdle relies on these defaults. The result is the error field of the first record,
     * or an empty string when the query gives null.
     */
    fun updateUser(sync: String = "3", desc: String = "Atualizado"): String? {
        open(this)

        val result = updateUserDesktop(sync, desc)?: run {
            return ""
        }
        close()

        val reg = result[0] as JSONObject?

        return "${reg?.get("error")}"
    }
}

var args =arrayOf("")
