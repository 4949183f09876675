/*
 * Empty DialogFragment subclass that adds no members and inherits all its behaviour.
 */
package com.pelnovo.mybillpayment.ui.dialogs

import androidx.fragment.app.DialogFragment

class BlankFragment : DialogFragment() {

}
