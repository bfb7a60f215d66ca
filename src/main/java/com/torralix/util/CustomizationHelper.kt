/*
 * Stores one subscription flag as a boolean in the private "customization" preferences; reading it
 * before any write gives false, and setSubStatus writes it asynchronously through apply.
 */
package com.torralix.util

import android.content.Context

/**
 * The app's customization settings, kept in its SharedPreferences.
 */
object CustomizationHelper {
    private const val PREFS_NAME = "customization"
    private const val SUB_STATUS = "sub_status"

    fun getSubStatus(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SUB_STATUS, false)
    }

    fun setSubStatus(flag: Boolean, context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(SUB_STATUS, flag).apply()
    }
}
