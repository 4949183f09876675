/*
 * Stand-alone text and money formatting helpers that share no state. The currency formatters parse
 * the string as a Double and return an empty string when that fails. getLocaleCurrencyIdentifier
 * formats one dollar in a locale and keeps the text before the digit.
 */
package com.pelnovo.mybillpayment.util.kotlin

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Trims each part, drops every '+' from the prefix, then joins them: " +1 " and "555" give "1555".
 */
fun transformNumber(prefix: String, postFix: String): String {
    return prefix.trim().replace("+", "") + postFix.trim()
}

/**
 * Removes inner whitespace too, so "a b c" gives "abc".
 */
fun trimAllWhiteSpaces(str: String): String {
    return str.replace("\\s".toRegex(), "")
}

fun getLocale(languageAbbreviation: String = "en", countryAbbreviation: String = "US"): Locale {
    return Locale(languageAbbreviation, countryAbbreviation)
}

fun formatCurrency(currencyAmount: String, currentLocale: Locale = getLocale()): String {
    // Formats the amount as US dollars in the style of the given locale
    var currencyAmountNumberFormat = ""
    try {
        val value = currencyAmount.toDouble()
        val currencyFormatter = NumberFormat.getCurrencyInstance(currentLocale)
        currencyFormatter.currency = Currency.getInstance("USD")

        // With the default en_US locale, "12.5" gives "$12.50".
        currencyAmountNumberFormat = currencyFormatter.format(value)
    } catch (e: Exception) {
        // Unparsable amounts yield an empty string
        currencyAmountNumberFormat = ""
    }

    return currencyAmountNumberFormat
}

fun formatCurrency2(currencyAmount: String, currentLocale: Locale = getLocale()): String {
    // Always uses '.' as the decimal separator, whatever the device locale
    var currencyAmountNumberFormat = ""
    try {
        val value = currencyAmount.toDouble()
        val symbols = DecimalFormatSymbols()
        symbols.decimalSeparator = '.'
        // The pattern prints a literal "$ " with no grouping and two decimals: "1234.5" gives "$
        // 1234.50".
        val df = DecimalFormat("$ ###.00", symbols)
        df.currency = Currency.getInstance(currentLocale)
        currencyAmountNumberFormat = df.format(value)
    } catch (e: Exception) {
        // Unparsable amounts yield an empty string
        currencyAmountNumberFormat = ""
    }

    return currencyAmountNumberFormat
}

fun getLocaleCurrencyIdentifier(currentLocale: Locale = getLocale()): String {
    val instance = NumberFormat.getCurrencyInstance(currentLocale)
    instance.currency = Currency.getInstance("USD")
    val value = 1.0
    val format = instance.format(value)
    var symbol = ""
    var found = false

    // Everything before the digit '1' is the currency symbol
    for (ch in format) {
        if (ch == '1') {
            found = true
            break
        }

        symbol += ch
    }
    // An output with no '1', as with another digit set, gives an empty string.
    if (!found) {
        return ""
    }
    // For en_US, "$1.00" yields "$"; a locale that puts the symbol after the amount yields an
    // empty string.
    return symbol.trim()
}
