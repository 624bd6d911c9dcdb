/*
 * Wrappers over SharedPreferences: each getter returns the stored value or the given default, and
 * each writer opens an editor, makes its change and calls apply, which updates memory at once and
 * writes to disk in the background.
 */
package common.preferences

import android.content.SharedPreferences

/**
 * SharedPreferences reads and writes, each write applied at once.
 */
object PreferenceUtils {
	/**
	 * The elvis covers the nullable platform return, so callers always get a String.
	 */
	fun getString(preferences: SharedPreferences, key: String, default: String): String =
		preferences.getString(key, default) ?: default

	/**
	 * A null value removes the key, as SharedPreferences treats putString with null.
	 */
	fun putString(preferences: SharedPreferences, key: String, value: String?) =
		preferences.edit().putString(key, value).apply()

	fun getInt(preferences: SharedPreferences, key: String, default: Int) = preferences.getInt(key, default)

	fun putInt(preferences: SharedPreferences, key: String, value: Int) = preferences.edit().putInt(key, value).apply()

	fun getLong(preferences: SharedPreferences, key: String, default: Long) = preferences.getLong(key, default)

	fun putLong(preferences: SharedPreferences, key: String, value: Long) = preferences.edit().putLong(key, value).apply()

	fun getBoolean(preferences: SharedPreferences, key: String, default: Boolean) = preferences.getBoolean(key, default)

	fun putBoolean(preferences: SharedPreferences, key: String, value: Boolean) =
		preferences.edit().putBoolean(key, value).apply()

	fun remove(preferences: SharedPreferences, key: String) = preferences.edit().remove(key).apply()

	/**
	 * All keys go into one editor and one apply, so they are removed together; with no keys, an
	 * empty edit is applied.
	 */
	fun removeKeys(preferences: SharedPreferences, vararg keys: String) {
		val editor = preferences.edit()
		keys.forEach { editor.remove(it) }
		editor.apply()
	}

	fun hasKey(preferences: SharedPreferences, key: String) = preferences.contains(key)
}
