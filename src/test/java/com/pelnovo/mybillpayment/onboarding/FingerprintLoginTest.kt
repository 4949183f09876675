/*
 * Registers an in-memory key-store provider under the name AndroidKeyStore and uses it to run a
 * fingerprint sign-in. FakeAndroidKeyStore maps the key-store and EC key-pair-generator services
 * to its nested Store and Generator classes. Both classes share the keys map in its companion, so
 * a pair created through Generator is found by Store under the same alias. The test installs the
 * provider and sets up the device before the sign-in screen is built, then completes the biometric
 * prompt and expects HomeActivity.
 */
package com.pelnovo.mybillpayment.onboarding

import android.Manifest
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.PIN
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date

/** Stands in for the device's AndroidKeyStore, which Robolectric lacks: software EC keys in memory. */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test stand-in for the device key store") {
    /**
     * The JCA creates these classes by name through reflection, so Store and Generator must stay
     * nested, not inner, classes with no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        /**
         * Kept in the companion, so the map outlives every Store and Generator instance and is not
         * cleared between tests in the same JVM; engineDeleteEntry removes a single alias.
         */
        val keys = HashMap<String, KeyPair>()
        fun install() {
            // Security.addProvider does nothing when a provider of the same name is already
            // installed, so any existing AndroidKeyStore is removed first; the new provider is
            // appended after all the others.
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted, and any other parameter type fails the cast
            // with ClassCastException; its alias names the entry that the next generateKeyPair
            // stores.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").generateKeyPair().also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        /**
         * Returns the private half of the pair, or null for an unknown alias.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        /**
         * Wraps the stored public key in a certificate object, so callers can read the key back
         * with getCertificate(alias).publicKey.
         */
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { pair ->
            object : Certificate("X.509") {
                override fun getPublicKey(): PublicKey = pair.public
                override fun getEncoded() = pair.public.encoded
                override fun verify(key: PublicKey) {}
                override fun verify(key: PublicKey, sigProvider: String) {}
                override fun toString() = "stand-in certificate"
            }
        }
        /**
         * Returns a chain of one certificate, or null when the alias is unknown.
         */
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {}
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {}
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {}
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }
}

@RunWith(RobolectricTestRunner::class)
class FingerprintLoginTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun storedBiometricsUserLogsInWithAFingerprintScan() {
        // a phone with an enrolled fingerprint and a screen lock; the settings switch stored the user
        FakeAndroidKeyStore.install()
        // The fingerprint feature, the permissions, one enrolled fingerprint and a secure keyguard
        // are all set before onBoarding() builds the screen, which must then show the fingerprint
        // option.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        loggedIn()
        Session.instance.biometricsUser = User(NUMBER, PIN)

        val onBoarding = onBoarding()
        val fingerprint = onBoarding.loginPage().findViewById<View>(R.id.biometricsLoginLayout)
        assertTrue(fingerprint.isShown)
        tap(fingerprint)
        // Robolectric's shadow ends the pending prompt with success, and settle lets the app act
        // on the result.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle(100)
        assertEquals(HomeActivity::class.java.name, waitForStart().component!!.className)
        assertEquals(NUMBER, Session.instance.cachedUser!!.number)
    }
}
