/*
 * Holds thirteen text fields of one transaction, from txnindex through smsTokenTo, and moves them
 * through an Android Parcel. writeToParcel writes each field in declaration order, and CREATOR
 * hands the Parcel to the secondary constructor, which reads them back by position. As a data
 * class it also gets value equality, hashCode and copy over all thirteen fields.
 */
package com.pelnovo.mybillpayment.model

import android.os.Parcel
import android.os.Parcelable

data class transPlus (
    val txnindex: String,
    val date: String,
    val time: String,
    val refNo: String,
    val billerType: String,
    val status: String,
    val amount: String,
    val cardDigits: String,
    val authNo: String,
    val descrition: String,
    val accNo: String,
    val tokenNo: String,
    val smsTokenTo: String,

):  Parcelable{

    /**
     * Reads map to fields by position only, so adding or reordering a field means changing this
     * list and writeToParcel together; a null string comes back as the text "null".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
    )

    /**
     * This order defines the layout the Parcel constructor expects, from txnindex first to
     * smsTokenTo last.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(txnindex)
        parcel.writeString(date)
        parcel.writeString(time)
        parcel.writeString(refNo)
        parcel.writeString(billerType)
        parcel.writeString(status)
        parcel.writeString(amount)
        parcel.writeString(cardDigits)
        parcel.writeString(authNo)
        parcel.writeString(descrition)
        parcel.writeString(accNo)
        parcel.writeString(tokenNo)
        parcel.writeString(smsTokenTo)
    }

    /**
     * Zero means the contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<transPlus> {
        override fun createFromParcel(parcel: Parcel): transPlus {
            return transPlus(parcel)
        }

        override fun newArray(size: Int): Array<transPlus?> {
            return arrayOfNulls(size)
        }
    }
}
