/*
 * Delivers the favourite items a request returns, or signals a failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.FavItem

interface ApiFavCallback{
    fun onFail()
    fun onSuccess(favs:List<FavItem>)
}
