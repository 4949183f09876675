package com.pelnovo.mybillpayment.ui.gridview

/**
 * One product tile: its icon and its label.
 */
data class MyModel(val icon: Int, val description: String)
