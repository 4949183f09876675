/*
 * Mutable holder for an HTTP status code, an optional body and error markers.
 */
package com.pelnovo.mybillpayment.data.repository

class httpResponse(var statusCode: Int, var result: String?) {
    var isError = false
    var failedCode: String? = null

}
