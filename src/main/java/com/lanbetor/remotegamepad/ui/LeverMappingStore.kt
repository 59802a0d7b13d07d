/*
 * Persists the lever mapping in a private SharedPreferences file, one string per position, keyed
 * by each position's storage key.
 */
package com.lanbetor.remotegamepad.ui

import android.content.Context

/** Salva/carrega o mapeamento da alavanca em SharedPreferences. */
object LeverMappingStore {
    private const val PREFS_NAME = "remote_gamepad"

    fun load(context: Context): LeverMapping {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return LeverMapping.fromStorage { key -> prefs.getString(key, null) }
    }

    fun save(context: Context, mapping: LeverMapping) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        mapping.toStorage().forEach { (key, value) ->
            editor.putString(key, value)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after sees the new values.
        editor.apply()
    }
}
