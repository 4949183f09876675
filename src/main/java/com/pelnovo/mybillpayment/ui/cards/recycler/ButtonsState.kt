/*
 * Three mutually exclusive states: none, left visible or right visible.
 */
package com.pelnovo.mybillpayment.ui.cards.recycler

enum class ButtonsState {
  GONE,
  LEFT_VISIBLE,
  RIGHT_VISIBLE
}
