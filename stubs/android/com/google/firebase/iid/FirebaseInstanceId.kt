/*
 * Stand-in for Firebase Instance ID (see FirebaseApp.kt): the token is made once on this device,
 * kept in its preferences, and is null until FirebaseApp.initializeApp has run.
 */
package com.google.firebase.iid

import android.content.Context
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor() {

    val token: String?
        get() {
            val context = FirebaseApp.getInstance()?.applicationContext ?: return null
            val preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE)
            return preferences.getString("token", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("token", it).apply()
            }
        }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
