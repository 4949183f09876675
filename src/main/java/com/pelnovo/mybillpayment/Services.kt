/*
 * Holds process-wide singletons built once by initialize. The repository is always created. Which
 * fingerprint handler exists depends on the device API level: FingerPrintService from API 28 up,
 * the deprecated handler from API 23 through 27, and neither below 23.
 */
package com.pelnovo.mybillpayment

import android.content.Context
import android.os.Build
import com.pelnovo.mybillpayment.data.remoteSource.RemoteDataSource
import com.pelnovo.mybillpayment.data.repository.Repository
import com.pelnovo.mybillpayment.services.DeprecatedFingerprintHandler
import com.pelnovo.mybillpayment.services.FingerPrintService

object Services {

    /**
     * Left uninitialized below API 28, so reading it there throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fingerPrintService: FingerPrintService
    /**
     * Stays null outside API 23 to 27, so callers must null-check it.
     */
    var deprecatedFingerprint: DeprecatedFingerprintHandler? = null
    lateinit var repository: Repository

    fun initialize(applicationContext: Context) {
        this.repository = Repository(RemoteDataSource())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.fingerPrintService = FingerPrintService(applicationContext)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            this.deprecatedFingerprint =
                DeprecatedFingerprintHandler(applicationContext)
        }
    }

}
