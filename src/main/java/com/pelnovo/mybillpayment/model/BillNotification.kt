package com.pelnovo.mybillpayment.model

/**
 * The notification list reply carries no date or time, so they stay empty unless set.
 */
data class BillNotification(
    val index: Int,
    val title: String,
    val status: String,
    val isRead: Boolean,
    val content: String,
    val date: String = "",
    val time: String = ""
)
