/*
 * Lists the three failure categories that ApiPaymentCallbacks.onFail reports.
 */
package com.pelnovo.mybillpayment.data.repository

enum class ErrorType{
    WIFI_ERROR,
    SERVER_ERROR,
    OTHER_ERROR
}
