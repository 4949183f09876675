package com.pelnovo.mybillpayment.ui.cards

import android.os.SystemClock
import android.view.View

/**
 * Ignores clicks that come within defaultInterval ms of the last accepted one.
 */
class SafeClickListener(
    private var defaultInterval: Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    private var lastTimeClicked: Long = -defaultInterval.toLong()

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
