/*
 * Stateless checks for fingerprint login: API level, hardware, enrolled fingerprints, permission
 * and BiometricPrompt support. Each check stands alone, so callers combine them in whatever order
 * they need.
 */
package com.pelnovo.mybillpayment.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

object BiometricUtils {

    /**
     * API 23 (M) is where the framework fingerprint API and keystore user-authentication keys
     * first exist.
     */
    fun isSdkVersionSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun isHardwareSupported(context: Context): Boolean {
        val fingerprintManager = FingerprintManagerCompat.from(context)
        return fingerprintManager.isHardwareDetected()
    }

    /**
     * True only when at least one finger is enrolled, which hardware detection alone does not
     * show.
     */
    fun isFingerprintAvailable(context: Context): Boolean {
        val fingerprintManager = FingerprintManagerCompat.from(context)
        return fingerprintManager.hasEnrolledFingerprints()
    }

    fun isPermissionGranted(context: Context): Boolean = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED

    //handles whether Biometric Prompt is supported or not
    fun isBiometricPromptEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

}
