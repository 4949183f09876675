/*
 * Wraps a single ref string so it can travel in a Parcel; writeToParcel writes it and CREATOR
 * rebuilds the object from that one read.
 */
package com.pelnovo.mybillpayment.model

import android.os.Parcel
import android.os.Parcelable

class transDetails1 (
    val ref: String

): Parcelable {
    /**
     * A null read gives the text "null", not a null ref.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ref)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<transDetails1> {
        override fun createFromParcel(parcel: Parcel): transDetails1 {
            return transDetails1(parcel)
        }

        override fun newArray(size: Int): Array<transDetails1?> {
            return arrayOfNulls(size)
        }
    }

}
