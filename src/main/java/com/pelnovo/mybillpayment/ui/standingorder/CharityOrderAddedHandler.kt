package com.pelnovo.mybillpayment.ui.standingorder

/**
 * Adapts finishWithResult to a () -> Unit callback and keeps a strong activity reference.
 */
internal class CharityOrderAddedHandler(
    private val activity: AddEditStandingOrderActivity) : () -> Unit {
    override fun invoke() {
        activity.finishWithResult()
    }
}
