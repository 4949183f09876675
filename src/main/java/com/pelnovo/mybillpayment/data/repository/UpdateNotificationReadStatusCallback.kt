/*
 * Accepts any reply and discards it, so neither success nor failure has an effect.
 */
package com.pelnovo.mybillpayment.data.repository

class UpdateNotificationReadStatusCallback: ApiCallbacks {
    override fun onFail(responseString: String) {
    }

    override fun onSuccess(responseString: String) {
    }
}
