/*
 * Singleton that stores login state in private SharedPreferences: users as Gson JSON, a per-number
 * biometric permission map and an SMS flag. The inactivity timer is kept only in memory.
 * applicationContext must be set before any stored property is touched. onAppStopped records when
 * the app left the foreground; onAppOpened compares the elapsed time with timeout and notifies a
 * listener. The permission helpers read the number-keyed map.
 */
package com.pelnovo.mybillpayment.data.localSources

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnovo.mybillpayment.model.User

class Session {


    // Only the session preferences are taken from the context; the context itself is not kept.
    var applicationContext: Context? = null
        set(value) {
            // A null value throws, so this setter cannot be used to detach the preferences.
            if (value == null) throw RuntimeException("RuntimeException: applicationContext is null")

            this.sharedPreferences = value.getSharedPreferences(
                KEY_PREFERENCES_SESSION, Context.MODE_PRIVATE
            )
        }

    /**
     * Reading any stored property before applicationContext is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    
    private val LOG_TAG = "Session"

    companion object {

        private val KEY_PREFERENCES_SESSION = "key_session"
        private val KEY_SESSION_USER = "key_session_user"
        private val KEY_BIOMETRICS_USER = "key_biometrics_user"
        private val KEY_FINGERPRINT_PERMISSION = "key_fingerprint_permission"
        private val KEY_FINGERPRINT_PERMISSION_ASKED = "key_fingerprint_permission_asked"
        private val KEY_MAP_FINGERPRINT_PERMISSION_ASKED = "key_map_fingerprint_permission_asked"
        private val KEY_SMS_PERMISSIONS_ASKED = "key_sms_permissions_asked"

        /**
         * The default lazy is synchronized, so there is one instance per process.
         */
        val instance by lazy { Session() }

    }

    var cachedUser: User?
        get() {
            var user: User? = null

            try {
                // Gson returns null for a null string, so a missing key gives null. Malformed JSON
                // throws instead, and the catch deletes the entry so later reads start clean.
                user = Gson().fromJson(
                    sharedPreferences.getString(KEY_SESSION_USER, null),
                    User::class.java
                )
            } catch (exception: Exception) {
                sharedPreferences.edit().remove(KEY_SESSION_USER).apply()
            }

            return user
        }
        set(cachedUser) {
            if (cachedUser == null) {
                sharedPreferences.edit().remove(KEY_SESSION_USER).apply()
            } else {
                sharedPreferences.edit().putString(KEY_SESSION_USER, Gson().toJson(cachedUser))
                    .apply()
            }
        }

    /**
     * Uses the same pattern as cachedUser under its own key, so clearing cachedUser leaves it in
     * place.
     */
    var biometricsUser: User?
        get() {
            var user: User? = null

            try {
                user = Gson().fromJson(
                    sharedPreferences.getString(KEY_BIOMETRICS_USER, null),
                    User::class.java
                )
            } catch (exception: Exception) {
                sharedPreferences.edit().remove(KEY_BIOMETRICS_USER).apply()
            }

            return user
        }
        set(biometricsUser) {
            if (biometricsUser == null) {
                sharedPreferences.edit().remove(KEY_BIOMETRICS_USER).apply()
            } else {
                sharedPreferences.edit().putString(KEY_BIOMETRICS_USER, Gson().toJson(biometricsUser)).apply()
            }
        }

    /**
     * Each read deserializes a new HashMap, so changes to the returned map are saved only if the
     * map is assigned back. A key present means the number was asked; its value is the answer.
     */
    var isFingerprintLoginAllowedMap: HashMap<String, Boolean>?
        get() {
            var fingerprintLoginAllowedMap: HashMap<String, Boolean>? = null

            try {
                fingerprintLoginAllowedMap = Gson().fromJson(
                    sharedPreferences.getString(
                        KEY_MAP_FINGERPRINT_PERMISSION_ASKED,
                        null
                    ),
                    object : TypeToken<HashMap<String, Boolean>>() {

                    }.type
                )
            } catch (exception: Exception) {
                sharedPreferences.edit().remove(KEY_MAP_FINGERPRINT_PERMISSION_ASKED).apply()
            }

            return fingerprintLoginAllowedMap
        }
        set(fingerprintLoginAllowed) {
            if (fingerprintLoginAllowed == null) {
                sharedPreferences.edit().remove(KEY_MAP_FINGERPRINT_PERMISSION_ASKED).apply()
            } else {
                sharedPreferences.edit().putString(
                    KEY_MAP_FINGERPRINT_PERMISSION_ASKED,
                    Gson().toJson(fingerprintLoginAllowed)
                ).apply()
            }
        }

    /**
     * These are not saved, so they reset to 0 when the process dies. A lastTimeOnline of 0 means
     * no stop has been recorded.
     */
    var lastTimeOnline: Long = 0
    var timeout: Long = 0

    /**
     * The getter reads only the preferences, so the backing field has no effect on reads.
     */
    var isSmsPermissionAsked: Boolean = false
        get() = sharedPreferences.getBoolean(KEY_SMS_PERMISSIONS_ASKED, false)
        set(smsPermissionAsked) {
            sharedPreferences.edit().putBoolean(KEY_SMS_PERMISSIONS_ASKED, smsPermissionAsked)
                .apply()
            field = smsPermissionAsked
        }

    var listeners = mutableListOf<SessionListener>()


    private fun invalidateSession() {
        // Only the most recently added listener is told. With none registered, an expired session
        // goes unreported.
        if (listeners.isNotEmpty()) listeners.last().onSessionInvalidated()
    }

    /**
     * After this, a start with no stop in between does not invalidate, because lastTimeOnline is
     * 0. The next stop followed by a start invalidates once any time has passed, because the
     * timeout is 0.
     */
    fun forceInvalidateSession() {
        lastTimeOnline = 0
        timeout = 0
    }

    /**
     * The argument is treated as seconds: 300 is stored as 300000 and compared with elapsed
     * milliseconds.
     */
    fun setTimeoutInMs(timeout: Long) {
        this.timeout = timeout * 1000
    }

    fun addListener(listener: SessionListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SessionListener) {
        listeners.remove(listener)
    }

    /**
     * Example: stopped at 10000 ms, reopened at 400000 ms with a timeout of 300000. The interval
     * is 390000, which is greater than 300000, so the session is invalidated.
     */
    fun onAppOpened() {
        val currentTime = System.currentTimeMillis()
        val interval = currentTime - lastTimeOnline
        if (lastTimeOnline != 0L && interval > timeout) {
            invalidateSession()
        }
    }

    fun onAppStopped() {
        lastTimeOnline = System.currentTimeMillis()
    }

    interface SessionListener {
        fun onSessionInvalidated()
    }

    /**
     * This is true only when a stored map contains the number. With no stored map, it saves an
     * empty one and returns false.
     */
    fun didWeAskPermission(number: String): Boolean {

        var didWeAskPermission = false
        try {
            if(isFingerprintLoginAllowedMap == null)
                isFingerprintLoginAllowedMap = HashMap()
            else didWeAskPermission = isFingerprintLoginAllowedMap!!.containsKey(number)
        } catch (nullPointerException: Exception) {

        }
        return didWeAskPermission
    }
    fun doesAnyUserHoldBiometricPermission():Boolean{
        return biometricsUser != null
    }

    /**
     * A missing map or a missing number both give false. Only a stored true returns true.
     */
    fun isBiometricsAllowed(number: String):Boolean{
        var didWeAskPermission = false
        try {
            if(isFingerprintLoginAllowedMap != null)
                didWeAskPermission = isFingerprintLoginAllowedMap!![number] ?: false
        } catch (nullPointerException: Exception) {

        }
        return didWeAskPermission
    }
}
