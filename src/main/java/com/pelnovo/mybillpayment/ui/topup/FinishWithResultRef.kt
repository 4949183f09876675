package com.pelnovo.mybillpayment.ui.topup

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Bound reference to [TopUpActivity.finishWithResult]. */
internal class FinishWithResultRef(receiver: TopUpActivity) : FunctionReference(0, receiver), () -> Any? {
    override val name: String get() = "finishWithResult"

    /**
     * JVM descriptor meaning no parameters and a void return, matching the zero arity passed to
     * the constructor.
     */
    override fun getSignature(): String = "finishWithResult()V"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TopUpActivity::class.java)

    /**
     * The receiver is the TopUpActivity passed at construction.
     */
    override fun invoke() = (receiver as TopUpActivity).finishWithResult()
}
