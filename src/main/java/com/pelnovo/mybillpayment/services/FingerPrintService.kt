/*
 * Shows a system BiometricPrompt bound to an EC signing key held in the Android keystore.
 * useBiometrics creates a fresh key pair under KEY_NAME and records a message built from its
 * public key. It then reads the private key back through getKeyPair and initSignature and only
 * then authenticates, using that Signature as the CryptoObject. Only a successful match reaches
 * the caller, through callback.onSuccess. mToBeSignedMessage is rewritten on each run, and
 * biometricPrompt is set only after useBiometrics runs on a device that reports the fingerprint
 * feature.
 */
package com.pelnovo.mybillpayment.services

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import com.pelnovo.mybillpayment.R
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.ECGenParameterSpec

class FingerPrintService(var context: Context) {

    /**
     * Assigned only inside useBiometrics; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var biometricPrompt: BiometricPrompt
    val LOG_TAG = "LoginFragment"
    /**
     * Stays empty until a key pair has been generated.
     */
    var mToBeSignedMessage: String = ""
    /**
     * One alias for every call, so each new key pair replaces the previous key stored under it.
     */
    val KEY_NAME = "NEW_FINGERPRINT_KEY"
    val KEY_STORE_PROVIDER = "AndroidKeyStore"
    var callback: Callback? = null

    interface Callback {
        fun onSuccess()
    }

    fun useBiometrics() {
        // Devices without the fingerprint feature get no prompt and no callback.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            var signature: Signature? = null
            val kp: KeyPair
            // Any exception from key creation or signature setup leaves signature null, which
            // skips the prompt below.
            try {
                kp = generateKeyPair(KEY_NAME)
                // The encoded public key, the alias and a fixed number are joined by colons.
                // URL_SAFE swaps + and / for - and _, and without NO_WRAP the encoder also inserts
                // line breaks.
                mToBeSignedMessage = Base64.encodeToString(
                    kp.public.encoded,
                    Base64.URL_SAFE
                ) + ":" + KEY_NAME + ":" + 12345
                // The key requires user authentication, so this Signature can only sign after the
                // prompt succeeds with it as the CryptoObject.
                signature = initSignature(KEY_NAME)
            } catch (e: Exception) {
            }

            val title = context.getString(R.string.touch_id_dialog_title)
            val description = context.getString(R.string.touch_id_content)
            val builder = BiometricPrompt.Builder(context)
                .setTitle(title)
                .setDescription(description)

            // The Cancel listener runs on the main executor and takes no action.
            biometricPrompt = builder.setNegativeButton("Cancel", context?.mainExecutor,
                DialogInterface.OnClickListener { dialogInterface, i -> }).build()

            // The signal stays local to this call, so no other code can cancel this prompt.
            val cancellationSignal = getCancellationSignal()

            val authenticationCallback: BiometricPrompt.AuthenticationCallback =
                object : AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                    }

                    override fun onAuthenticationHelp(
                        helpCode: Int,
                        helpString: CharSequence
                    ) {
                        super.onAuthenticationHelp(helpCode, helpString)
                    }

                    // Only success is forwarded. Errors, help and rejected fingers just run the
                    // base methods.
                    override fun onAuthenticationSucceeded(result: AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        callback?.onSuccess()
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                    }
                }

            // Only prompt when a signature could be prepared from the keystore
            if (signature != null) {
                biometricPrompt.authenticate(
                    BiometricPrompt.CryptoObject(signature),
                    cancellationSignal,
                    context?.mainExecutor,
                    authenticationCallback
                )
            }
        }
    }

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * Creates a P-256 (secp256r1) EC signing key pair inside AndroidKeyStore under keyName. The
     * private key stays in the keystore. Any failure is thrown to the caller.
     */
    fun generateKeyPair(keyName: String): KeyPair {
        val keyPairGenerator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE_PROVIDER)
        val builder = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384,
                KeyProperties.DIGEST_SHA512
            )
            // Require the user to authenticate with a fingerprint to authorize signing with keys generated in a KeyGenParameterSpec
            .setUserAuthenticationRequired(true)
            // Generated keys will be invalidated if the biometric templates are added more to user device
            .setInvalidatedByBiometricEnrollment(true)
        // Initialising with a KeyGenParameterSpec is what sends generation into the keystore under
        // the alias.
        keyPairGenerator.initialize(builder.build())
        return keyPairGenerator.generateKeyPair()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(
        UnrecoverableKeyException::class,
        CertificateException::class,
        KeyStoreException::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        InvalidKeyException::class
    )
    /**
     * Returns null when keyName is not in the keystore. SHA256withECDSA matches the SHA-256 digest
     * allowed when the key was generated.
     */
    fun initSignature(keyName: String): Signature? {

        val keyPair = getKeyPair(keyName)
        if (keyPair != null) {
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(keyPair.private)
            return signature
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        IOException::class,
        UnrecoverableKeyException::class
    )
    /**
     * Returns null when the alias is absent. The public key comes from the certificate the
     * keystore stores with the pair.
     */
    fun getKeyPair(keyName: String): KeyPair? {

        val keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER)
        // AndroidKeyStore must be loaded before any lookup and takes no input stream.
        keyStore.load(null)
        if (keyStore.containsAlias(keyName)) {
            // Get public key
            val publicKey = keyStore.getCertificate(keyName).publicKey
            // Get private key
            val privateKey = keyStore.getKey(keyName, null) as PrivateKey
            // Return a key pair
            return KeyPair(publicKey, privateKey)
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun getCancellationSignal(): CancellationSignal {
        val cancellationSignal = CancellationSignal()
        // Nothing to do when the prompt is cancelled
        cancellationSignal.setOnCancelListener {

        }
        return cancellationSignal
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun getAuthenticationCallback(): AuthenticationCallback {
        return object : AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
            }

            override fun onAuthenticationHelp(
                helpCode: Int,
                helpString: CharSequence
            ) {
                super.onAuthenticationHelp(helpCode, helpString)
            }

            override fun onAuthenticationSucceeded(result: AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                callback?.onSuccess()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        }
    }
}
