/*
 * Carries a pending QR payment between screens as a Parcelable; the four strings are written and
 * read back in declaration order.
 */
package com.pelnovo.mybillpayment.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A pending QR payment: index is sent back as qrindex, id as mid.
 */
data class Merchant(
    val index: String,
    val name: String,
    val id: String,
    val amount: String
) : Parcelable {

    /**
     * Must read in the same order writeToParcel writes: index, name, id, amount.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(index)
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the field Android uses to rebuild a Merchant; newArray returns an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<Merchant> {
        override fun createFromParcel(parcel: Parcel): Merchant {
            return Merchant(parcel)
        }

        override fun newArray(size: Int): Array<Merchant?> {
            return arrayOfNulls(size)
        }
    }
}
