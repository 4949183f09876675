/*
 * Declares two file-private string constants, visible only inside this file.
 */
package com.pelnovo.mybillpayment.ui.checkout

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
