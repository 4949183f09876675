/*
 * Lets a screen be told when loading starts and finishes.
 */
package com.pelnovo.mybillpayment.ui

interface ProgressDialogCallback {
    fun onStartLoading()
    fun onFinishLoading()
}
