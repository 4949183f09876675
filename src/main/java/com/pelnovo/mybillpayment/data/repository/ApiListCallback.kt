package com.pelnovo.mybillpayment.data.repository

interface ApiListCallback{
    /**
     * T is chosen at each call, so implementers cannot know it.
     */
    fun <T> onSuccess(list:List<T>)
    fun onFail()
}
