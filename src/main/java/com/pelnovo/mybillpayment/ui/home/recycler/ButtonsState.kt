/*
 * Three row button states: none shown, left side shown, or right side shown.
 */
package com.pelnovo.mybillpayment.ui.home.recycler

enum class ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
