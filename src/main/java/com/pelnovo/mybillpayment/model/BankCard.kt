/*
 * Carries a saved bank card between screens as a Parcelable. writeToParcel flattens the eleven
 * fields in declaration order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.pelnovo.mybillpayment.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A saved bank card. index is sent back as cardindex; the three logos are image addresses.
 */
data class BankCard(
    val index: String,
    val lastDigits: String,
    val bankName: String,
    val month: String,
    val year: String,
    val cardType: String,
    val isDefault: Boolean,
    val backgroundLogo: String,
    val bankLogo: String,
    val cardtypeImg: String,
    val anotherbankname: String
) : Parcelable {

    /**
     * Reads must follow the exact order and types that writeToParcel writes; isDefault comes back
     * as a byte, where any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(index)
        parcel.writeString(lastDigits)
        parcel.writeString(bankName)
        parcel.writeString(month)
        parcel.writeString(year)
        parcel.writeString(cardType)
        // isDefault travels as one byte, 1 or 0, which matches the readByte check in the
        // constructor.
        parcel.writeByte(if (isDefault) 1 else 0)
        parcel.writeString(backgroundLogo)
        parcel.writeString(bankLogo)
        parcel.writeString(cardtypeImg)
        parcel.writeString(anotherbankname)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the field Android looks up to rebuild a BankCard from a Parcel; newArray returns
     * an array of nulls for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<BankCard> {
        override fun createFromParcel(parcel: Parcel): BankCard {
            return BankCard(parcel)
        }

        override fun newArray(size: Int): Array<BankCard?> {
            return arrayOfNulls(size)
        }
    }
}
