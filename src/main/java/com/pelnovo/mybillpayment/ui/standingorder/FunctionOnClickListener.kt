package com.pelnovo.mybillpayment.ui.standingorder

import android.view.View

internal class FunctionOnClickListener(private val function: (view: View) -> Unit) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // A null view throws here, because the wrapped function needs a non-null View.
        function(view!!)
    }
}
