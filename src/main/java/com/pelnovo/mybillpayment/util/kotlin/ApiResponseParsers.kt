/*
 * Turns the server's plain-text replies into Kotlin values. Each reply is split into lines, each
 * line is split into fields on a literal "|", and the fields are mapped by position into model
 * objects or strings. Every parser returns a Pair: the Boolean tells the caller whether the reply
 * counted as success, and the second value holds the parsed data. Most list parsers wrap their row
 * loop in try/catch, so a short or malformed row ends parsing with false plus whatever rows were
 * already added, while several single-reply parsers let index errors reach the caller. The
 * functions share no state and can be called in any order.
 */
package com.pelnovo.mybillpayment.util.kotlin

import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.model.BillNotification
import com.pelnovo.mybillpayment.model.CartItem
import com.pelnovo.mybillpayment.model.Charitylist
import com.pelnovo.mybillpayment.model.FavItem
import com.pelnovo.mybillpayment.model.GetSoCharitylist
import com.pelnovo.mybillpayment.model.Merchant
import com.pelnovo.mybillpayment.model.StandingOrderItem
import com.pelnovo.mybillpayment.model.TransactionRecord
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.model.transDetails
import com.pelnovo.mybillpayment.model.transPlus
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity

import java.math.BigDecimal

/**
 * Helper functions to parse common API response formats
 */

/**
 * Parse a line-delimited response into a list of strings
 */
fun parseSingleStringList(response: String): Pair<Boolean, List<String>> {
    // String.lines() splits on any line break and yields [""] for an empty reply, so rows is never
    // empty; the real emptiness test is on rows[0].
    val rows = response.lines()
    print("=== api row 3 $rows")

    val list: MutableList<String> = mutableListOf()

    // Only the first line is checked: for "A\n\nB" all three lines, including the blank middle
    // one, are returned with true.
    if (rows.isNotEmpty() && rows[0].isNotEmpty()) {
        list.addAll(rows)

        return Pair(true, list)
    }
    return Pair(false, list)
}

fun parseResponse(response: String): Pair<Boolean, String> {


    val rows = response.lines()
    print("=== rows any $rows")
    print("=== rows size any ${rows.size}")

    // Only a reply of exactly one line is interpreted; any multi-line reply falls through to
    // (false, "False").
    if(rows.size == 1) {
        if(rows[0].isNotEmpty()) {
            val columns = rows[0].split("|")
            print("=== column parserespone $columns")
            // The status code is the first field and the message the second, so "1|Done" gives
            // (true, "Done") and "0|Denied" gives (false, "Denied"); a line without "|" makes
            // columns[1] throw, and nothing here catches it.
            return if (columns[0] == "1") {
                Pair(true, columns[1])
            } else {
                Pair(false, columns[1])
            }
        }
    }

    return Pair(false, "False")
}

fun parseResponse2(response: String): Pair<Boolean, List<transDetails>> {

    val rows = response.lines()
    val transactionAPI = mutableListOf<transDetails>()
    println("=== transaction apiresponse $transactionAPI")

    print("=== parse2 $rows")
    print("=== parse2 size ${rows.size}")

    println("=== rows[0] for parse2 ${rows[0]}")

    // A single-line reply is read as one bare transaction record, and the result is false even
    // when that record was added.
    if(rows.size == 1){
        println("=== sini for 2|")
        if (rows[0].isNotEmpty()) {
            val columns = rows[0].split("|")
            print("=== column parserespone second${columns[0]}")
            print("=== column parserespone 1second${columns}")
            val ref = columns[0]
            val productname = columns[1]
            print("=== api ref $ref")
            print("=== api productname $productname")
            val amount = columns[2]
            print("=== api amount $amount")
            val status_change = columns[3]

            // The constructor takes (ref, name, status, amount), while the line carries
            // ref|name|amount|status, so the third and fourth fields swap places here.
            transactionAPI.add(
                transDetails(ref, productname, status_change, amount)
            )
            return Pair(false, transactionAPI)
        }
        println("=== sini ia false lagi")
        return Pair(false, transactionAPI)
    }

    // Multi-line replies are accepted only when the first line is exactly "1|OK"; that header
    // splits into two fields, so the four-field filter below skips it and collects only the data
    // rows.
    if(rows[0].isNotEmpty() && rows[0] == "1|OK") {
        rows.forEach{
            val columns = it.split("|")
            if (columns.size == 4) {
                print("=== columns parse $columns")
                val ref = columns[0]
                val productname = columns[1]
                print("=== api productname $productname")
                val amount = columns[2]
                print("=== api amount $amount")
                val status_change = columns[3]

                transactionAPI.add(
                    transDetails(ref, productname, status_change, amount)
                )

            }
        }
        println("=== sini ia true")
        return Pair(true, transactionAPI)
    }
    println("=== sini ia false")
    return Pair(false, transactionAPI)
}

fun parseResponse4(response: String): Pair<Boolean, List<transDetails>> {

    val rows = response.lines()
    val transactionAPI = mutableListOf<transDetails>()
    println("=== transaction apiresponse $transactionAPI")

    print("=== parse2 $rows")
    print("=== parse2 size ${rows.size}")

    println("=== rows[0] for parse2 ${rows[0]}")

    // Unlike parseResponse2, any number of lines is accepted, and success depends only on the
    // first field of the first line being "1".
    if(rows[0].isNotEmpty()) {

        val columns = rows[0].split("|")

        println("=== columns1 $columns")

        if(columns[0] == "1") {
            // Every line with exactly four fields is collected, including the first line if it has
            // four; other lines are skipped rather than treated as errors.
            rows.forEach{
                val columns = it.split("|")
                if (columns.size == 4) {
                    print("=== columns parse $columns")
                    val ref = columns[0]
                    val productname = columns[1]
                    print("=== api productname $productname")
                    val amount = columns[2]
                    print("=== api amount $amount")
                    val status_change = columns[3]

                    transactionAPI.add(
                        transDetails(ref, productname, status_change, amount)
                    )

                }
            }
            return Pair(true, transactionAPI)
        }
        else {
            println("=== sini ia 2 tu ")
            // On a non-"1" status the second field is kept as the ref of a placeholder record with
            // blank fields, so "2|E01" gives (false, [transDetails("E01", "", "", "")]).
            val ref1 = columns[1]
            transactionAPI.add(
                transDetails(ref1, "", "", "")
            )

            println("=== ref1 $ref1")
            return Pair(false, transactionAPI)
        }

    }

    println("=== sini ia false")
    return Pair(false, transactionAPI)
}

fun parseResponse3(response: String): Pair<Boolean, List<transDetails>> {

    val rows = response.lines()
    val transactionAPI = mutableListOf<transDetails>()
    print("=== rows any $rows")
    print("=== rows size any ${rows.size}")

    // Only a single line equal to "1|OK" reaches the loop; that line splits into two fields, so
    // the four-field branch never runs and the result is (true, empty list).
    if(rows.size == 1) {

        if (rows[0].isNotEmpty()) {
            if(rows[0] == "1|OK"){
                rows.forEach{
                    val columns = it.split("|")
                    if (columns.size == 4) {
                        print("=== column parserespone $columns")
                        val ref = columns[1]
                        val productname = columns[2]
                        print("=== api productname $productname")
                        val amount = columns[3]
                        print("=== api amount $amount")
                        val status_change = columns[4]

                        transactionAPI.add(
                            transDetails(ref, productname, status_change, amount)
                        )
                        println("=== sini true transcomple")
                    }
                }
                return Pair(true, transactionAPI)
            }
            else{
                println("=== sini false trans")
                Pair(false, transactionAPI)
            }
        }

    }
    return Pair(false, transactionAPI)
}

fun parseNotificationsResponse(response: String): Pair<Boolean, List<BillNotification>> {
    //0|Bell Line|Paid|Unread|Paid successfully!

    val rows = response.lines()
    print("=== api row 1 $rows")

    val list: MutableList<BillNotification> = mutableListOf()

    // A failure in any row returns false, but the list still holds the rows parsed before it.
    try {
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {

            rows.forEach {
                val columns = it.split("|")
                print("=== columns parse 1$columns")
                // toInt() throws NumberFormatException on a non-numeric id, which the catch turns
                // into a false result.
                val id = columns[0].toInt()
                val title = columns[1]
                val status = columns[2].toUpperCase()
                // Only the exact text "Read" counts as read; "read", "Unread" and anything else
                // give false.
                val isRead = (columns[3] == "Read")
                val message = columns[4]

                list.add(BillNotification(id, title, status, isRead, message))
            }

            return Pair(true, list)
        }
    } catch(e: Exception) {
        return Pair(false, list)
    }

    return Pair(true, list)
}

fun parseUserResponse(response: String): Pair<Boolean, User?> {

    //number|name|fullname|email
    val columns = response.split("|")
    // The whole reply is treated as one record rather than split into lines; an empty reply gives
    // [""] and so (false, null), and fewer than four fields throws uncaught.
    if (columns.isNotEmpty() && columns[0].isNotEmpty()) {
        return Pair(true, User().apply {
            number = "${columns[0]}"
            name = "${columns[1]}"
            fullname = "${columns[2]}"
            email = "${columns[3]}"
        })
    }
    return Pair(false, null)
}

fun parseAccountsResponse(response: String): Pair<Boolean, List<Account>> {
    val rows = response.lines()
    print("=== api row 5 $rows")

    val list: MutableList<Account> = mutableListOf()

    // A trailing line break leaves an empty last row whose single field makes columns[1] throw, so
    // the catch reports false for the whole reply.
    try {
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {

            rows.forEach {
                val columns = it.split("|")
                print("=== columns parse 4 $columns")

                // Each row needs at least four fields; any fields after the fourth are ignored.
                list.add(
                    Account(columns[0], columns[1], columns[2], columns[3])
                )
            }

            return Pair(true, list)
        }
    } catch(e: Exception) {
        return Pair(false, list)
    }

    return Pair(true, list)
}

fun parseCharityResponse(response: String): Pair<Boolean, List<Charitylist>> {
    val rows = response.lines()
    val list: MutableList<Charitylist> = mutableListOf()

    try {
        // Same row scheme as parseAccountsResponse with three positional fields; an empty first
        // line gives (true, empty list).
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {

            rows.forEach {
                val columns = it.split("|")
                //add list

                list.add(
                    Charitylist(columns[0], columns[1], columns[2])
                )
            }

            return Pair(true, list)
        }
    } catch(e: Exception) {
        return Pair(false, list)
    }

    return Pair(true, list)
}

fun parseGetSoCharityResponse(response: String): Pair<Boolean, List<GetSoCharitylist>> {
    val rows = response.lines()
    val list: MutableList<GetSoCharitylist> = mutableListOf()

    try {
        // Same row scheme with two positional fields per row.
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {

            rows.forEach {
                val columns = it.split("|")
                //add list

                list.add(
                    GetSoCharitylist(columns[0], columns[1])
                )
            }

            return Pair(true, list)
        }
    } catch(e: Exception) {
        return Pair(false, list)
    }

    return Pair(true, list)
}

fun parseErrorMessage(response: String): String {

    /*
        1|Password does not match. Attempt: 1/5
        2|Password does not match. Attempt: 2/5
        2|Changing account pin 3 times unsuccessful with on this wallet for 24 hours
     */

    var errorMessage = ""
    // Only the text between the first and second "|" is returned, so "1|Password does not match.
    // Attempt: 1/5" gives "Password does not match. Attempt: 1/5"; a reply without "|" throws
    // inside the try and yields "".
    try {
        val columns = response.split("|")
        errorMessage = columns[1]

    } catch (e: Exception) {
        //shouldn't happen,leave empty

    }

    return errorMessage

}

/**
 * Matches parseResponse field for field: one line, with "1" meaning true and the second field
 * returned either way.
 */
fun parseSingleList(response: String):Pair<Boolean, String>{

    val rows = response.lines()

    if(rows.size == 1) {
        if(rows[0].isNotEmpty()) {
            val columns = rows[0].split("|")
            print("=== columns parse 2 $columns")

            return if (columns[0] == "1") {
                Pair(true, columns[1])
            } else {
                Pair(false, columns[1])
            }
        }
    }

    return Pair(false, "False")
}


fun parseBankCardResponse(response: String): Pair<Boolean, List<BankCard>> {
    val rows = response.lines()

    print("=== api row 4 $rows")

    val list: MutableList<BankCard> = mutableListOf()

    try {
        // Each row must carry at least eleven fields; the bank name is upper-cased and column 6
        // becomes true only when it is exactly "1".
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {

            rows.forEach{

//            0|132425|Bank1|123|bankacctname1|bankactnumber1|true|02-03-2022|nrirc1|paymentgatewayref1|NORMAL
                val columns = it.split("|")
                print("=== columns parse 3 $columns")

                //add list
                list.add(
                    BankCard(
                        columns[0],
                        columns[1],
                        columns[2].toUpperCase(),
                        columns[3],
                        columns[4],
                        columns[5],
                        columns[6] == "1",
                        columns[7],
                        columns[8],
                        columns[9],
                        columns[10]
                        )
                )
                val abn1 = columns[10]
                println("=== abn1 $abn1")
            }

            return Pair(true, list)
        }
    } catch(e: Exception) {
        return Pair(false, list)
    }

    return Pair(true, list)
}

fun parseCustomerServiceResponse(response: String): Pair<Boolean, List<GetCustomerServicelist>> {
    val rows = response.lines()
    val list: MutableList<GetCustomerServicelist> = mutableListOf()

    // Only a one-line reply is parsed, and the result is true on every path that does not throw,
    // so a multi-line or empty reply yields (true, empty list).
    if(rows.size == 1) {
        if (rows[0].isNotEmpty()) {
            rows.forEach{
                // Each row needs six fields, and there is no try/catch here, so a short row throws
                // IndexOutOfBoundsException to the caller.
                val columns = it.split("|")
                print("=== columns parse 5 $columns")

                //add list

                list.add(
                    GetCustomerServicelist(
                        columns[0],
                        columns[1],
                        columns[2],
                        columns[3],
                        columns[4],
                        columns[5]
                    )
                )
            }
            println("=== list is "+ list.toString())
            return Pair(true, list)

        }
    }
    return Pair(true, list)
}

fun parseProductAmountResponse(response: String)
        : Pair<Boolean, Pair<TopUpActivity.AmountType /*Amount type*/, List<String> /* Product amounts list */>> {

    val amountList: MutableList<String> = mutableListOf()
    val rows = response.lines()
    print("=== rows parse: $rows")

    //===ONE ROW
    if(rows.size == 1 && rows[0].isNotEmpty()){
        val columns = rows[0].split("|")

        amountList.addAll(columns[1].split(":"))
        return Pair(
            true,
            if (columns[0] == "1") {
                Pair(TopUpActivity.AmountType.DROP_DOWN, amountList)
            } else
                Pair(TopUpActivity.AmountType.RANGE, amountList)
        )
    }
    return Pair(false, Pair(TopUpActivity.AmountType.DROP_DOWN, amountList))
}

fun parseConvertedDenomination(response: String): Pair<Boolean, String> {
    // Round-tripping through Int strips formatting, so "050" becomes "50", while "12.5" or a reply
    // with surrounding spaces fails with (false, "").
    try {
        val responseInt = response.toInt()
        return Pair(true, responseInt.toString())
    } catch(e: Exception) {
        return Pair(false, "")
    }
}

fun parseCartListResponse(response: String): Pair<Boolean, List<CartItem>>{

    val rows = response.lines()
    print("=== api row 6 $rows")
    val carts: MutableList<CartItem> = mutableListOf()
    print("=== api carts $carts")

    try{
        if(rows.isNotEmpty() && rows[0].isNotEmpty()){

            rows.forEach{
                val columns = it.split("|")
                // The fifth field is parsed as BigDecimal, which keeps its decimal scale ("12.50"
                // stays 12.50); a non-numeric value throws NumberFormatException and the catch
                // reports false.
                val amount = BigDecimal(columns[4])
                //add list

                carts.add(
                    CartItem(
                        columns[0],
                        columns[1],
                        columns[2],
                        columns[3],
                        amount
                    )
                )

            }

            return Pair(true, carts)
        }
    } catch(e: Exception) {
        return Pair(false, carts)
    }

    return Pair(true, carts)
}

fun parseTransactionsListResponse(response: String): Pair<Boolean, List<TransactionRecord>> {
    val rows = response.lines()
    print("=== api row 9$rows")
    val transactions: MutableList<TransactionRecord> = mutableListOf()
    print("=== api transactions $transactions")

    try {
        // Every row must have at least thirteen fields; a shorter row aborts the whole parse with
        // false and the rows added before it.
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {
            //(0)Means Txn Index
            //(1)Means Txn Ref
            //(2)From Wallet Ref
            //(3)WIFi Ref
            //(4)Acc Ccy
            //(5)Amount
            //(6)Remark
            //(7)WIFi Name
            //(8)Remark description(Not necessary to show, optional can show, e.g: "Remark 123")
            //(9)Remark Note(Not necessary to show, optional can show, e.g: "Remark Note 123")(if NULL return empty string "")
            //(10)Txn Type Code (4 Debit, 2 Credit)
            //(11)Others //(Not necessary to show)
            //(12)PG Txn Ref

            rows.forEach {

                val columns = it.split("|")
                val txnindex = columns[0]
                println("=== txnindex parse $txnindex")
                //add list

                transactions.add(
                    TransactionRecord(
                        columns[0],
                        columns[1],
                        columns[2],
                        columns[3],
                        columns[4],
                        columns[5],
                        columns[6],
                        columns[7],
                        columns[8],
                        columns[9],
                        columns[10],
                        columns[11],
                        columns[12]
                    )
                )
            }

            return Pair(true, transactions)

        }
    } catch (e: Exception) {
        return Pair(false, transactions)
    }
    return Pair(true, transactions)
}

fun parseTransactionsPlusResponse(response:String):Pair<Boolean, List<transPlus>>{

    val rows = response.lines()
    val list: MutableList<transPlus> = mutableListOf()

    try {
        // Same thirteen-field positional layout as parseTransactionsListResponse, mapped into
        // transPlus.
        if (rows.isNotEmpty() && rows[0].isNotEmpty()) {

            rows.forEach {

                val columns = it.split("|")
                //add list

                list.add(
                    transPlus(
                        columns[0],
                        columns[1],
                        columns[2],
                        columns[3],
                        columns[4],
                        columns[5],
                        columns[6],
                        columns[7],
                        columns[8],
                        columns[9],
                        columns[10],
                        columns[11],
                        columns[12]
                    )
                )
            }

            return Pair(true, list)
        }
    } catch (e: Exception) {
        return Pair(false, list)
    }

    return Pair(true, list)
}


fun parseOrderListResponse(response: String): Pair<Boolean, List<StandingOrderItem>>{
    val rows = response.lines()
    val orders: MutableList<StandingOrderItem> = mutableListOf()
    print("=== api orders $orders")

    try{
        // Each row needs at least seven fields, passed to StandingOrderItem in order.
        if(rows.isNotEmpty() && rows[0].isNotEmpty()){

            rows.forEach {
                val columns = it.split("|")

                orders.add(
                    StandingOrderItem(
                        columns[0],
                        columns[1],
                        columns[2],
                        columns[3],
                        columns[4],
                        columns[5],
                        columns[6]
                    )
                )

            }

            return Pair(true, orders)
        }
    } catch(e: Exception) {
        return Pair(false, orders)
    }

    return Pair(true, orders)
}

fun parsePendingQrTransactionResponse(response: String): Pair<Boolean, Merchant?>{
    //0                                           1                      2                     3
    //0|SDQ-SDQ-21179 AVION CCCD                  722|SDQ-SDQ-21179|    77
    //2|Merchant id IY3HP not found already removed|0|-|0

    val rows = response.lines()

    try {
        // A first field of "2" marks a not-found reply, as in the sample above, and falls through
        // to the failure return.
        if(rows.size == 1 && rows[0].isNotEmpty()){
            val columns = rows[0].split("|")
            // Any other status needs four fields; fewer make an index throw, which the empty catch
            // absorbs.
            if(columns[0] != "2"){
                return Pair(true, Merchant(
                    columns[0],
                    columns[1],
                    columns[2],
                    columns[3]
                ))
            }
        }
    } catch(e: Exception) {

    }

    // Failure returns a Merchant with blank fields instead of null, so callers must check the
    // Boolean rather than the Merchant.
    return Pair(false, Merchant("","","",""))
}

fun parseFavListResponse(response: String): Pair<Boolean, List<FavItem>>{

    val rows = response.lines()
    val favorites: MutableList<FavItem> = mutableListOf()

    try{
        // Each row needs at least four fields; any parse error returns false with the favourites
        // collected so far.
        if(rows.isNotEmpty() && rows[0].isNotEmpty()){

            rows.forEach {
                val columns = it.split("|")

                favorites.add(
                    FavItem(
                        columns[0],
                        columns[1],
                        columns[2],
                        columns[3]
                    )
                )

            }

            return Pair(true, favorites)
        }
    } catch(e: Exception) {
        return Pair(false, favorites)
    }

    return Pair(true, favorites)
}
