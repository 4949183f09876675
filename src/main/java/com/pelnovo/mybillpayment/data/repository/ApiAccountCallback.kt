/*
 * Receives the outcome of a request that yields a list of accounts.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.Account

interface ApiAccountCallback {

    fun onFail()

    fun onSuccess(accounts:List<Account>)

}
