/*
 * Carries four transaction text fields through an Android Parcel; writeToParcel writes them in
 * declaration order and CREATOR rebuilds the object with the Parcel constructor, which reads them
 * back in that order.
 */
package com.pelnovo.mybillpayment.model

import android.os.Parcel
import android.os.Parcelable

class transDetails (
    val ref: String,
    val name: String,
    val status: String,
    val amount: String

): Parcelable {
    /**
     * Reads match writeToParcel by position; a null string read becomes the text "null" through
     * toString instead of failing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ref)
        parcel.writeString(name)
        parcel.writeString(status)
        parcel.writeString(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The string form is the ref alone, so two instances with the same ref print the same.
     */
    override fun toString(): String {
        return ref
    }

    companion object CREATOR : Parcelable.Creator<transDetails> {
        override fun createFromParcel(parcel: Parcel): transDetails {
            return transDetails(parcel)
        }

        override fun newArray(size: Int): Array<transDetails?> {
            return arrayOfNulls(size)
        }
    }

}
