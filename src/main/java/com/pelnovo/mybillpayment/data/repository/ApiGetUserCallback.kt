/*
 * Delivers a single User on success, or signals a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.User

interface ApiGetUserCallback {
    fun onFail()
    fun onSuccess(user:User)
}
