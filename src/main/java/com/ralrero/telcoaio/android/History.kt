/*
 * Persists saved results as one JSON array string under the "history" key of the private
 * "diagnostics" preferences. save() rewrites the whole array on every call, so callers pass the
 * full list rather than one new entry.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class History(context: Context) {
    private val prefs = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    /**
     * Unparseable stored text yields an empty list, not an error. Entries that are not objects are
     * dropped. Missing fields fall back to defaults such as type "A", method "GET", follow true
     * and resolver "default".
     */
    fun load(): List<SavedResult> {
        val array = try {
            JSONArray(prefs.getString("history", "[]"))
        } catch (e: JSONException) {
            return emptyList()
        }
        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            // The tool is matched by enum constant name, so renaming a Tool constant silently
            // drops its saved entries.
            val tool = Tool.entries.firstOrNull {
                it.name == item.optString("tool")
            } ?: return@mapNotNull null
            SavedResult(
                item.optString("id"),
                item.optLong("time"),
                Query(
                    tool,
                    item.optString("input"),
                    item.optString("type", "A"),
                    item.optString("method", "GET"),
                    item.optBoolean("follow", true),
                    item.optString("resolver", "default"),
                    item.optString("customResolver")
                ),
                item.optString("result")
            )
        }
    }

    fun save(items: List<SavedResult>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("time", item.time)
                    .put("tool", item.query.tool.name)
                    .put("input", item.query.input)
                    .put("type", item.query.type)
                    .put("method", item.query.method)
                    .put("follow", item.query.follow)
                    .put("resolver", item.query.resolver)
                    .put("customResolver", item.query.customResolver)
                    .put("result", item.result)
            )
        }
        // apply() writes to disk in the background, and this prefs object returns the new string
        // at once.
        prefs.edit().putString("history", array.toString()).apply()
    }
}
