/*
 * Mutable user record whose six text fields all default to empty strings.
 */
package com.pelnovo.mybillpayment.model

data class User(
    var number: String = "",
    var pin: String = "",
    var name: String = "",
    var fullname: String = "",
    var txnindex: String = "",
    var email: String = ""
){
}
