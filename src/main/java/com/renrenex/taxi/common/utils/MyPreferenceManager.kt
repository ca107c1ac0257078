package com.renrenex.taxi.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrenex.taxi.common.R
import com.renrenex.taxi.common.rest.bookmark.Bookmark

/**
 * The app's settings and the rider's session, kept in SharedPreferences: the base URL of the maps
 * web services, the saved places and the push player id.
 */
class MyPreferenceManager private constructor(private val context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Base URL of the maps web services (autocomplete, details, geocoding, directions). */
    var webServiceUrl: String
        get() = preferences.getString(KEY_WEB_SERVICE_URL, null)
            ?: context.getString(R.string.web_service_url)
        set(value) = preferences.edit().putString(KEY_WEB_SERVICE_URL, value).apply()

    var playerId: String?
        get() = preferences.getString(KEY_PLAYER_ID, null)
        set(value) = preferences.edit().putString(KEY_PLAYER_ID, value).apply()

    fun getBookmarks(): ArrayList<Bookmark> {
        val json = preferences.getString(KEY_BOOKMARKS, null) ?: return ArrayList()
        return Gson().fromJson(json, object : TypeToken<ArrayList<Bookmark>>() {}.type)
    }

    /** Saves the place, replacing a saved one with the same title. */
    fun saveBookmark(bookmark: Bookmark) {
        val bookmarks = getBookmarks()
        bookmarks.removeAll { it.title == bookmark.title }
        bookmarks.add(bookmark)
        preferences.edit().putString(KEY_BOOKMARKS, Gson().toJson(bookmarks)).apply()
    }

    /** Ends the rider's session: the saved places and the push player id are forgotten. */
    fun logout() {
        preferences.edit().remove(KEY_BOOKMARKS).remove(KEY_PLAYER_ID).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "rider"
        private const val KEY_WEB_SERVICE_URL = "web_service_url"
        private const val KEY_BOOKMARKS = "bookmarks"
        private const val KEY_PLAYER_ID = "player_id"

        @JvmStatic
        fun getInstance(context: Context): MyPreferenceManager =
            MyPreferenceManager(context.applicationContext)
    }
}
