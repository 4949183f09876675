/*
 * Delivers a list of GetSoCharitylist on success, or a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.GetSoCharitylist

interface ApiGetSoCharityCallback {
    fun onFail()
    fun onSuccess(getsocharitylist: List<GetSoCharitylist>)

}
