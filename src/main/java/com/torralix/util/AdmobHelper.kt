package com.torralix.util

import android.content.Context

/**
 * Keeps the ad preferences in SharedPreferences: ads show unless the stored status says subscribed.
 */
class AdmobHelper private constructor() {

    fun updateAdmobPrefs(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(SHOW_ADS, !CustomizationHelper.getSubStatus(context)).apply()
    }

    companion object {
        const val PREFS_NAME = "admob"
        const val SHOW_ADS = "show_ads"

        private var mInstance: AdmobHelper? = null
        /**
         * The instance is created once. Later calls return it.
         */
        fun getInstance(context: Context): AdmobHelper? {
            if (mInstance == null) {
                mInstance = AdmobHelper()
            }
            return mInstance
        }
    }
}
