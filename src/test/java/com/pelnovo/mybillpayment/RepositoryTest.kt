/*
 * Drives Repository calls against the local server that the rule starts. Each test hands the call
 * callbacks that write into local variables, then uses waitUntil to run the main looper until
 * those variables are set. The tests check that status replies carry the server's text, that lists
 * arrive parsed, and that the server's refusals reach onFail with its message. The last test stops
 * the server and expects every listed call to end in onFail.
 */
package com.pelnovo.mybillpayment

import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiCartCallback
import com.pelnovo.mybillpayment.data.repository.ApiDenominationCallback
import com.pelnovo.mybillpayment.data.repository.ApiGetBankCardsCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiGetBanksCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiPayCallbacks
import com.pelnovo.mybillpayment.data.repository.PendingQrCallbacks
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.model.CartItem
import com.pelnovo.mybillpayment.model.Merchant
import com.pelnovo.mybillpayment.model.transDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The data layer's rules (replies parsed before they reach the screens) and the refusals the
 * backend makes, through the Repository calls the screens make.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * The rule starts the server on a free port before each test, sets the mybillpayment.server
     * property to its address and stops it after the test.
     */
    @get:Rule
    val standIn = StandInServer()

    /**
     * This is a getter, so every use reads Services.repository afresh instead of holding the
     * instance from construction.
     */
    private val repository get() = Services.repository

    /** Sends the map as the screens do and gives "ok: text" or "fail: text". */
    private fun status(vararg fields: Pair<String, String>): String {
        // Replies arrive after makeBinaryApiCall returns, so outcome starts as null. waitUntil
        // pumps the main looper until a callback sets it, and fails the test after 10 seconds.
        var outcome: String? = null
        repository.makeBinaryApiCall(hashMapOf(*fields), object : ApiCallbacks {
            override fun onSuccess(responseString: String) { outcome = "ok: $responseString" }
            override fun onFail(responseString: String) { outcome = "fail: $responseString" }
        })
        waitUntil("the reply") { outcome != null }
        return outcome!!
    }

    @Test
    fun statusRepliesReachSuccessOrFailureWithTheServersText() {
        val login = arrayOf("command" to "MOBILE_LOGIN", "username" to NUMBER, "login_type" to "PIN")
        assertTrue(status(*login, "pin" to PIN).startsWith("ok: "))
        // The same login with another PIN passes the server's failure text through unchanged, e.g.
        // "fail: Wrong PIN".
        assertEquals("fail: Wrong PIN", status(*login, "pin" to "111111"))
    }

    @Test
    fun listRepliesArriveParsedAndAnEmptyListIsASuccess() {
        loggedIn()
        var carts: List<CartItem>? = null
        var cards: List<BankCard>? = null
        // Both requests are in flight at once, and the wait below needs both lists, so their order
        // of arrival does not matter.
        repository.getCartList(object : ApiCartCallback {
            override fun onFail() {}
            override fun onSuccess(list: List<CartItem>) { carts = list }
        })
        repository.getCards(object : ApiGetBankCardsCallbacks {
            override fun onFail() {}
            override fun onSuccess(list: List<BankCard>) { cards = list }
        })
        waitUntil("both lists") { carts != null && cards != null }

        // An empty cart arrives through onSuccess with an empty list, not through onFail.
        assertEquals(emptyList<CartItem>(), carts)
        assertEquals(2, cards!!.size)
        assertTrue(cards!!.all { it.lastDigits.length == 4 && it.bankLogo.startsWith("http") })
        assertEquals(1, cards!!.count { it.isDefault })
    }

    @Test
    fun serverRefusesWrongCodeTakenNumberAmountOutOfRangeAndEmptyCart() {
        status("command" to "MOBILE_SENDVERIFICATION", "username" to NUMBER, "verify_type" to "LOGIN")
        // Picks a code that cannot match: "11111" when the latest LOGIN code is "00000", otherwise
        // "00000". The send above makes a latest code exist.
        val wrong = if (standIn.server.latestCode(NUMBER, "LOGIN") == "00000") "11111" else "00000"
        assertEquals("fail: Wrong verification code",
            status("command" to "MOBILE_VERIFYCODE", "username" to NUMBER, "verify_type" to "LOGIN", "verify_code" to wrong))
        assertEquals("fail: This number is already registered", status("command" to "MOBILE_CHECKUSERNAME", "username" to NUMBER))

        loggedIn()
        var added: String? = null
        // An amount of "5000" lies outside 10 to 500, so the server refuses the item with the text
        // checked below.
        repository.addItemToCart("POWERInstant", "04123456789", "Home", "5000", "", "", object : ApiCallbacks {
            override fun onSuccess(responseString: String) { added = "ok" }
            override fun onFail(responseString: String) { added = responseString }
        })
        var cards: List<BankCard>? = null
        repository.getCards(object : ApiGetBankCardsCallbacks {
            override fun onFail() {}
            override fun onSuccess(list: List<BankCard>) { cards = list }
        })
        waitUntil("the cards") { cards != null }
        var paid: String? = null
        // The cards are fetched only to supply a valid index, so the refusal checked below comes
        // from the empty cart rather than from the card.
        repository.pay(cards!![0].index, object : ApiPayCallbacks {
            override fun onSuccess(transactioncomplete: List<transDetails>) { paid = "ok" }
            override fun onFail(responseString: String) { paid = responseString }
        })
        waitUntil("both replies") { added != null && paid != null }
        assertEquals("Please enter an amount from 10 to 500", added)
        assertEquals("Your cart is empty", paid)
    }

    @Test
    fun refusedPricesAndDenominationsAndFailedRequestsReachTheCallersOnFail() {
        loggedIn()
        val failed = mutableListOf<String>()
        // These local helpers hide the class's status. Each records its name only on failure, so a
        // success leaves failed unchanged.
        fun status(name: String) = object : ApiCallbacks {
            override fun onSuccess(responseString: String) {}
            override fun onFail(responseString: String) { failed += name }
        }
        fun list(name: String) = object : ApiDenominationCallback, ApiGetBanksCallbacks {
            override fun onSuccess(denominations: List<String>) {}
            override fun onFail() { failed += name }
        }
        // a denomination the card lacks, and a product sold by amount
        repository.convertDenominationToAmount("7", "iTunes Gift Card (US)", status("price"))
        repository.getGiftCardDenomination("EASI Top-Up", list("denominations"))
        // While the server runs, both calls are refused: "7" is not a denomination of the card,
        // and EASI Top-Up is sold by amount.
        waitUntil("the refusals") { failed.size == 2 }

        // With the server stopped, none of the ten calls below can connect, so each should report
        // onFail.
        standIn.server.stop()
        // Clears the two earlier refusals so the count covers only the calls below.
        failed.clear()
        repository.convertDenominationToAmount("10", "iTunes Gift Card (US)", status("price"))
        repository.getGiftCardDenomination("iTunes Gift Card (US)", list("denominations"))
        repository.getListOfBanks(list("banks"))
        repository.getListOfBanksNewUser(list("banks of a new user"))
        repository.deleteCartItem("1", status("cart delete"))
        repository.addStandingOrderItem("", "EASI Top-Up", "6737111222", "Phone", "10", "1", status("order add"))
        repository.editStandingOrderItem("1", "Phone", "10", "1", status("order edit"))
        repository.deleteStandingOrderItem("1", status("order delete"))
        repository.changePin("111111", PIN, status("PIN change"))
        repository.queryPendingQrTransaction("SDQ-21179", object : PendingQrCallbacks {
            override fun onSuccess(merchant: Merchant) {}
            override fun onFail(responseString: String) { failed += "QR query" }
        })
        // runCatching stops a timeout from ending the test, so the assertion below can show which
        // names are missing.
        runCatching { waitUntil { failed.size == 10 } }
        // The names are sorted because failures arrive in whatever order the replies come back.
        assertEquals(listOf("PIN change", "QR query", "banks", "banks of a new user", "cart delete", "denominations",
            "order add", "order delete", "order edit", "price"), failed.sorted())
    }
}
