/*
 * Holds an attendant set and an ordered knot list, each rebuilt wholesale from CSV text through
 * performCSV and shown back as newline-prefixed listings. Both reset methods clear the collection
 * first, so a parse that adds nothing leaves it empty and returns false.
 */
package com.pritadex.whatsapp

data class Tree(val attendants: MutableSet<Attendant> = mutableSetOf(),
                var knots: MutableList<Knot> = mutableListOf(),
                val name: String? = null) {

    fun resetAttendants(csv: String) : Boolean {
        attendants.clear()

        // Column 1 goes first and column 0 second into Attendant, so the CSV column order differs
        // from the constructor order.
        performCSV(csv, 2) { e ->  attendants.add(Attendant(e[1].trim(), e[0].trim())) }

        if (attendants.size < 1)
            return false
        return true
    }

    fun getAtendantList() : String {
        var list = ""
        attendants.forEach { e -> list += "\n${e.wa_id} : ${e.name}" }
        return list
    }

    fun resetTree(csv: String) : Boolean {
        knots.clear()

        performCSV(csv, 4) { e ->
            val last = if (e[0].trim() == "") null else e[0].trim()
            val entry = if (e[1].trim() == "") null else e[1].trim()
            val temp = e[2].trim()
            val func = if (e[3].trim() == "") null else e[3].trim()

            val knot = Knot(last, entry, temp, func)

            knots.add(knot)
        }
        if (knots.size < 1)
            return false
        return true
    }

    fun getKnotList() : String {
        var list = ""
        knots.forEach { e -> list += "\n${e.last_template} : ${e.entry} : ${e.template} : ${e.function}" }
        return list
    }

    fun getAvailable() : List<Person> = attendants.filter { it.available }
}
