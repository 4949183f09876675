/*
 * Runs fingerprint authentication through the framework FingerprintManager and reduces its four
 * callbacks to a success/fail interface. A caller sets callbacks, then calls startAuth with a
 * manager and crypto object. The system then calls the overridden methods on this object, and
 * stopListeningAuthentication cancels through the stored signal. startAuth replaces the signal on
 * every call, so only the latest request can be cancelled.
 */
package com.pelnovo.mybillpayment.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import com.pelnovo.mybillpayment.Services

@RequiresApi(Build.VERSION_CODES.M)
class DeprecatedFingerprintHandler(private val context: Context) :
    FingerprintManager.AuthenticationCallback() {

    var callbacks: FingerprintCallbacks? = null
    private var cancellationSignal: CancellationSignal? = null
    private val LOG_TAG = "DeprecatedFingerprintHandler"

    // Initiate biometric authentication
    fun startAuth(
        manager: FingerprintManager,
        cryptoObject: FingerprintManager.CryptoObject
    ) {
        // A new signal per request, because a cancelled CancellationSignal stays cancelled and
        // cannot start another request.
        this.cancellationSignal = CancellationSignal()

        if (ActivityCompat.checkSelfPermission(
                this.context,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission the request is dropped and no callback ever fires.
            return
        }

        // Flags must be 0; results come back to this object's overrides.
        manager.authenticate(
            cryptoObject,
            this.cancellationSignal,
            0, this, null
        )
    }

    // Stop biometric authentication listener
    fun stopListeningAuthentication() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }

    /**
     * An error is reported as a failure, then the handler held in Services.deprecatedFingerprint,
     * if set, is asked to cancel.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        callbacks?.onBiometricsFail()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Services.deprecatedFingerprint?.stopListeningAuthentication()
        }
    }

    override fun onAuthenticationFailed() {
        callbacks?.onBiometricsFail()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Services.deprecatedFingerprint?.stopListeningAuthentication()
        }
        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show()
        // Handle failed authentication result
    }

    /**
     * Help only shows a toast and cancels; callbacks are not told.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        Toast.makeText(context, "Authentication help\n$helpString", Toast.LENGTH_LONG).show()
        // Handle authentication help result
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Services.deprecatedFingerprint?.stopListeningAuthentication()
        }
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        callbacks?.onBiometricsSuccess()
        // Handle successful authentication result
    }

    /**
     * onBiometricsFail covers both errors and rejected fingers, so callers cannot tell them apart.
     */
    interface FingerprintCallbacks {
        fun onBiometricsSuccess()
        fun onBiometricsFail()
    }
}
