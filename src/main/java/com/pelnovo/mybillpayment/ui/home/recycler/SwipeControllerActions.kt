/*
 * Both hooks have empty default bodies, so implementers override only those they need.
 */
package com.pelnovo.mybillpayment.ui.home.recycler

interface SwipeControllerActions {
    fun onLeftClicked(position: Int) {
    }

    fun onRightClicked(position: Int) {
    }
}
