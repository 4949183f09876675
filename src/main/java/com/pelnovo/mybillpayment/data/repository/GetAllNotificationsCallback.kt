/*
 * Builds a BillNotification list through parseNotificationsResponse for an ApiListCallback, and a
 * negative flag or a transport failure ends in a bare onFail, so no error text reaches the
 * listener.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.BillNotification
import com.pelnovo.mybillpayment.util.kotlin.parseNotificationsResponse

class GetAllNotificationsCallback(private val callback: ApiListCallback<BillNotification>) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val parsedResponse = parseNotificationsResponse(responseString)
        if (parsedResponse.first)
            callback.onSuccess(parsedResponse.second)
        else
            callback.onFail()
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }
}
