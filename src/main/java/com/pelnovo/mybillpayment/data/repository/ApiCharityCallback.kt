/*
 * Delivers a list of Charitylist on success, or a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.Charitylist

interface ApiCharityCallback {
    fun onFail()
    fun onSuccess(charitylist: List<Charitylist>)
}
