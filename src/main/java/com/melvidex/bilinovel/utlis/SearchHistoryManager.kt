/*
 * Keeps a most-recent-first list of up to ten search keywords as a JSON array in a per-user
 * SharedPreferences file. Each change reads the whole list, edits it in memory and writes it back
 * with apply. Missing or unparsable stored data is read as an empty history, and the next write
 * replaces it.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SearchHistoryManager(context: Context, userId: Int? = null) {

    private val sharedPreferences: SharedPreferences
    private val gson = Gson()

    init {
        // An explicit userId wins. Otherwise the uid saved in the "user" file picks the file, with
        // -1 meaning none, so uid 42 gives search_history_prefs_user_42. With neither, the
        // unsuffixed file is used.
        sharedPreferences = if (userId != null) {
            context.getSharedPreferences("${PREFS_NAME}_user_$userId", Context.MODE_PRIVATE)
        } else {
            val storedUid = context.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("uid", -1)
            if (storedUid != -1) {
                context.getSharedPreferences("${PREFS_NAME}_user_$storedUid", Context.MODE_PRIVATE)
            } else {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "search_history_prefs"
        private const val KEY_SEARCH_HISTORY = "search_history"
        private const val MAX_HISTORY_SIZE = 10
    }

    fun getSearchHistory(): List<String> {
        val json = sharedPreferences.getString(KEY_SEARCH_HISTORY, null)
        if (json == null) {
            return emptyList()
        }

        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addSearchHistory(keyword: String) {
        if (keyword.isBlank()) return

        val currentHistory = getSearchHistory().toMutableList()
        // Removing the first match and then inserting at the front moves a repeated keyword to the
        // top instead of duplicating it.
        currentHistory.remove(keyword)
        currentHistory.add(0, keyword)

        // One removal is enough while the stored list stays within ten entries, because one insert
        // makes at most eleven and only the oldest goes.
        if (currentHistory.size > MAX_HISTORY_SIZE) {
            currentHistory.removeAt(currentHistory.size - 1)
        }

        val json = gson.toJson(currentHistory)
        sharedPreferences.edit().putString(KEY_SEARCH_HISTORY, json).apply()
    }

    fun clearSearchHistory() {
        sharedPreferences.edit().remove(KEY_SEARCH_HISTORY).apply()
    }

    fun removeSearchHistory(keyword: String) {
        val currentHistory = getSearchHistory().toMutableList()
        currentHistory.remove(keyword)
        val json = gson.toJson(currentHistory)
        sharedPreferences.edit().putString(KEY_SEARCH_HISTORY, json).apply()
    }
}
