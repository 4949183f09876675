/*
 * Carries one standing order between screens as a Parcelable. All seven fields, including amount
 * and days, travel as strings. writeToParcel writes them and the Parcel constructor reads them
 * back in declaration order, so a new field must go at the same position in both.
 */
package com.pelnovo.mybillpayment.model

import android.os.Parcel
import android.os.Parcelable

/**
 * name is the product name, days the day of the month, notifySms the number told by SMS.
 */
data class StandingOrderItem(
    val index: String,
    val name: String,
    val number: String,
    val description: String,
    val amount: String,
    val days: String,
    val notifySms: String
) : Parcelable {

    /**
     * Reads index, name, number, description, amount, days and notifySms, the order writeToParcel
     * uses.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(index)
        parcel.writeString(name)
        parcel.writeString(number)
        parcel.writeString(description)
        parcel.writeString(amount)
        parcel.writeString(days)
        parcel.writeString(notifySms)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR lets Android rebuild items; newArray hands back an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<StandingOrderItem> {
        override fun createFromParcel(parcel: Parcel): StandingOrderItem {
            return StandingOrderItem(parcel)
        }

        override fun newArray(size: Int): Array<StandingOrderItem?> {
            return arrayOfNulls(size)
        }
    }
}
