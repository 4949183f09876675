/*
 * Listener for one HTTP exchange, which gets either an error string or an httpResponse.
 */
package com.pelnovo.mybillpayment.data.repository

interface ResponseListener {
    fun onError(error: String)
    fun onResponse(response: httpResponse)
}
