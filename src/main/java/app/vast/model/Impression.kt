/*
 * Turns a JSON array of objects into Impression URLs, one per element, kept in array order.
 */
package app.vast.model

import org.json.JSONArray

class Impression(val url: String){
    companion object {
        fun parseList(array: JSONArray?): List<Impression>{
            val list = mutableListOf<Impression>()

            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.getJSONObject(i)
                    // getString throws if "value" is missing, so one incomplete element fails the
                    // whole parse.
                    list.add(Impression(json.getString("value")))
                }
            }

            return list
        }
    }
}
