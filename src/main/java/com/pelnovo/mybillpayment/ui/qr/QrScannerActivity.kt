/*
 * Runs a two-step flow in which onCreate starts the ZXing scanner for QR codes only, and
 * onActivityResult first gets the scan and later the checkout result. The scanned contents go to
 * the repository as a merchant id. A match opens checkout for that merchant, and a failure shows a
 * dialog whose callback finishes this screen. Checkout's result code is passed unchanged to
 * whoever started this activity.
 */
package com.pelnovo.mybillpayment.ui.qr

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.integration.android.IntentIntegrator
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.PendingQrCallbacks
import com.pelnovo.mybillpayment.model.Merchant
import com.pelnovo.mybillpayment.ui.checkout.CheckoutActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog

/**
 * Scans a merchant's QR code, looks up the pending payment for that merchant id and opens
 * checkout for it. Checkout's result (4001 history, 4002 cards) is handed back to the caller.
 */
class QrScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scan starts only on a fresh start, so a recreated activity does not open a second
        // scanner.
        if (savedInstanceState == null) {
            IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).initiateScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checkout's reply and the scan result arrive here, so checkout's request code is
        // tested before the scan is parsed.
        if (requestCode == CheckoutActivity.CHECKOUT_GO_TO_CARD_REQUEST_CODE) {
            setResult(resultCode)
            finish()
            return
        }
        // contents is null when the scan was cancelled
        val mid = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents
        // parseActivityResult also gives null for a request code that is not the scanner's, which
        // likewise ends here.
        if (mid == null) {
            finish()
            return
        }
        Services.repository.queryPendingQrTransaction(mid, object : PendingQrCallbacks {
            override fun onSuccess(merchant: Merchant) {
                val intent = Intent(this@QrScannerActivity, CheckoutActivity::class.java)
                intent.putExtra(CheckoutActivity.ACTION_TYPE, CheckoutActivity.Action.INSTANT_PAYMENT)
                intent.putExtra(CheckoutActivity.MERCHANT, merchant)
                startActivityForResult(intent, CheckoutActivity.CHECKOUT_GO_TO_CARD_REQUEST_CODE)
            }

            override fun onFail(responseString: String) {
                // An empty response text falls back to the generic connection error caption.
                showCustomDialog(
                    caption = responseString.ifEmpty { getString(R.string.connection_error_caption) },
                    callback = ::finish
                )
            }
        })
    }
}
