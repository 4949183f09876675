/*
 * Delivers a list of transDetails on success, or a failure with response text.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.transDetails

interface ApiPayCallbacks{
    fun onSuccess(transactioncomplete: List<transDetails>)
    fun onFail(responseString:String)
}
