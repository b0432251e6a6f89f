/*
 * Persists LAN tool data in one private SharedPreferences file: a device list as a JSON array,
 * per-profile service baselines, per-profile address labels and an alerts flag. Baseline keys
 * embed the profile, and label keys embed both profile and address, so each combination is stored
 * separately. Writes use apply, which updates the in-memory values at once and writes to disk
 * asynchronously.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LanStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lan_tools", Context.MODE_PRIVATE)

    fun devices(): List<LanDevice> {
        // Unparsable JSON yields an empty list instead of throwing, and entries that are not
        // objects are skipped by mapNotNull.
        val values = runCatching { JSONArray(prefs.getString("devices", "[]")) }
            .getOrNull() ?: return emptyList()
        return (0 until values.length()).mapNotNull { index ->
            values.optJSONObject(index)?.let {
                LanDevice(
                    id = it.optString("id"),
                    name = it.optString("name"),
                    mac = it.optString("mac"),
                    host = it.optString("host"),
                    port = it.optInt("port", 9),
                )
            }
        }
    }

    fun save(devices: List<LanDevice>) {
        val array = JSONArray()
        devices.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("mac", it.mac)
                    .put("host", it.host)
                    .put("port", it.port)
            )
        }
        // Replaces the whole stored list, so any device left out of the argument is dropped.
        prefs.edit().putString("devices", array.toString()).apply()
    }

    fun baseline(profile: String): LanBaseline? {
        val raw = prefs.getString("baseline.$profile", null) ?: return null
        // A missing key, malformed JSON or a missing services array each return null, treating the
        // profile as having no baseline.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val array = json.optJSONArray("services") ?: return null
        val time = json.optLong("time")
        return LanBaseline(time, (0 until array.length()).map { array.getString(it) }.toSet())
    }

    fun saveBaseline(profile: String, services: Set<String>): LanBaseline {
        val baseline = LanBaseline(System.currentTimeMillis(), services)
        val json = JSONObject()
            .put("time", baseline.time)
            .put("services", JSONArray(services.sorted()))
        prefs.edit().putString("baseline.$profile", json.toString()).apply()
        return baseline
    }

    fun annotation(profile: String, address: String): Pair<String, String> {
        val raw = prefs.getString("label.$profile.$address", null)
        val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        // An absent or malformed label gives an empty name and note.
        return (json?.optString("name") ?: "") to (json?.optString("note") ?: "")
    }

    fun annotate(profile: String, address: String, name: String, note: String) {
        val key = "label.$profile.$address"
        val edit = prefs.edit()
        // Clearing both fields deletes the key instead of storing blanks, so annotation returns
        // empty strings again.
        if (name.isBlank() && note.isBlank()) {
            edit.remove(key)
        } else {
            edit.putString(
                key,
                JSONObject().put("name", name.trim()).put("note", note.trim()).toString()
            )
        }
        edit.apply()
    }

    /**
     * Alerts default to off until set.
     */
    var alerts: Boolean
        get() = prefs.getBoolean("watch_alerts", false)
        set(value) = prefs.edit().putBoolean("watch_alerts", value).apply()
}
