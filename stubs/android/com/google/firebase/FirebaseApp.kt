/*
 * Stand-in for Firebase (com.google.firebase), whose push service can't be reached from here.
 * initializeApp keeps the context so FirebaseInstanceId can give this device's token.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            if (instance == null) instance = FirebaseApp(context.applicationContext)
            return instance
        }

        @JvmStatic
        fun getInstance(): FirebaseApp? = instance
    }
}
