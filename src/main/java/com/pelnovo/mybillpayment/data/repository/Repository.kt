/*
 * Turns each app action into one named server command sent through RemoteDataSource, with every
 * reply going to a wrapper callback, or to an inline one for the two product lists. Most requests
 * read the logged-in user from Session, so Session.instance.cachedUser must be set before any
 * method that reads it is called; getAppTimeout, getListOfBanksNewUser, getCustomerServiceInfo and
 * advert need no user, and the six methods that take a ready-made map leave its contents to the
 * caller. If makeApiCall throws, most methods drop the exception and neither callback method runs;
 * only getProducts, getCharityList, getSoCharityList and getAccountList report onFail in that
 * case. A successful getProducts also caches the product names and rebuilds a name-to-resources
 * map, which getProductsMap then returns.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.remoteSource.RemoteDataSource
import com.pelnovo.mybillpayment.model.BillNotification
import com.pelnovo.mybillpayment.model.Merchant
import com.pelnovo.mybillpayment.util.kotlin.parseSingleStringList

/**
 * Each method builds a string map with a "command" key, plus "username" and often "pin" from
 * Session.instance.cachedUser. It sends the map through RemoteDataSource and hands the reply to
 * the wrapper callback beside it, which parses it for the caller's callback. Callback types whose
 * onFail takes no argument drop the server's failure text. ApiCallbacks passes it through.
 */
class Repository(private val remoteDataSource: RemoteDataSource) {
    private val LOG_TAG = "Repository"

    val noWifiMessage = "Check your internet connection"
    /**
     * Product name to a pair of resource ids: first a drawable, second a string resource, or 0 for
     * "Charities". It stays null until getProducts first succeeds, and each later success replaces
     * it with a new map.
     */
    private var productsMap: HashMap<String, Pair<Int, Int>>? = null
    /**
     * The last product list getProducts received; mapProductsToIconsDescription rebuilds
     * productsMap from it.
     */
    private var productNames: List<String>? = null
    private var favList: List<String>? = null

    /**
     * The caller builds the whole request, including "command" and any credentials. The wrapper
     * callback is given this repository as well as the caller's callback.
     */
    fun makeBinaryApiCall(map: HashMap<String, String>, apiCallbacks: ApiCallbacks) {
        try {
            remoteDataSource.makeApiCall(map, MakeBinaryApiCallCallback(this, apiCallbacks))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends only the command, with no username or pin, so it does not need a cached user.
     */
    fun getAppTimeout(callback: ApiTimeoutCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETTIMEOUT"
        try {
            remoteDataSource.makeApiCall(map, GetAppTimeoutCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the caller's map unchanged; the caller must supply the command and credentials.
     */
    fun getAllNotifications(map: HashMap<String, String>, callback: ApiListCallback<BillNotification>) {
        try {
            remoteDataSource.makeApiCall(map, GetAllNotificationsCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * The cachedUser!! reads run before the try, so with no cached user the NullPointerException
     * reaches the caller instead of being caught. The same holds for every method here that reads
     * cachedUser.
     */
    fun getUserAccountInfo(callback: ApiGetUserCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETPROFILEPLUS"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        try {
            remoteDataSource.makeApiCall(map, GetUserAccountInfoCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the caller's map unchanged; the wrapper reports through ApiDefaultCallback.
     */
    fun editUserAccountInfo(map: HashMap<String, String>, callback: ApiDefaultCallback) {
        try {
            remoteDataSource.makeApiCall(map, EditUserAccountInfoCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Takes no callback, so the caller cannot learn whether the server accepted the change. The
     * note is identified to the server only by notification.index turned into a string.
     */
    fun updateNotificationReadStatus(notification: BillNotification) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_READNOTE"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["noteindex"] = notification.index.toString()
        try {
            // the result of marking a note as read is not reported back
            remoteDataSource.makeApiCall(map, UpdateNotificationReadStatusCallback())
        } catch (ex: Exception) {
        }
    }

    /**
     * Uses the same "noteindex" key as updateNotificationReadStatus, so both identify the note the
     * same way.
     */
    fun deleteNotification(notification: BillNotification, callback: ApiCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_DELETENOTE"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["noteindex"] = notification.index.toString()
        try {
            remoteDataSource.makeApiCall(map, DeleteNotificationCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the cached user's number and pin; the wrapper parses the reply for
     * ApiGetBanksCallbacks.
     */
    fun getListOfBanks(callback: ApiGetBanksCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETBANKLIST"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        try {
            remoteDataSource.makeApiCall(map, GetListOfBanksCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends only a different command, with no username or pin, so it works without a cached user.
     * It reports through the same callback type as getListOfBanks.
     */
    fun getListOfBanksNewUser(callback: ApiGetBanksCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETBANKLISTPLUS"
        try {
            remoteDataSource.makeApiCall(map, GetListOfBanksNewUserCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Requires the cached user's credentials; the wrapper parses the card list for
     * ApiGetBankCardsCallbacks.
     */
    fun getCards(callback: ApiGetBankCardsCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETCARDLISTPLUS"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        try {
            remoteDataSource.makeApiCall(map, GetCardsCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the caller's map unchanged; the caller decides the command and all card fields.
     */
    fun saveEditCard(map: HashMap<String, String>, callback: ApiCallbacks) {
        try {
            remoteDataSource.makeApiCall(map, SaveEditCardCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the caller's map unchanged; the caller must put the card's identifying key into it.
     */
    fun deleteCard(map: HashMap<String, String>, callback: ApiCallbacks) {
        try {
            remoteDataSource.makeApiCall(map, DeleteCardCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Only the username is sent, not the pin. The reply is handled by an inline callback instead
     * of a named wrapper, because it must fill the product cache.
     */
    fun getProducts(callback: ApiProductsCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETPRODUCTLIST"
        map["username"] = Session.instance.cachedUser!!.number
        try {
            remoteDataSource.makeApiCall(map, object : ApiCallbacks {
                override fun onSuccess(responseString: String) {
                    // The first value of the returned pair decides success; the second is the list
                    // of product names.
                    val parsedData = parseSingleStringList(responseString)
                    // This goes to standard output, not to the Android log.
                    print("=== response topup $parsedData")
                    if (parsedData.first)
                        // The cache is filled before callback.onSuccess runs, so code inside that
                        // callback already sees the new map from getProductsMap. When parsing
                        // fails, the previous cache is kept.
                        run {
                            cacheProducts(parsedData.second)
                            callback.onSuccess(parsedData.second)
                        }
                    else
                        callback.onFail()
                }

                // The server's failure text is dropped, because ApiProductsCallback.onFail takes
                // no argument.
                override fun onFail(responseString: String) {
                    callback.onFail()
                }
            })
        } catch (ex: Exception) {
            // Unlike most methods here, a thrown exception is still reported to the caller as a
            // failure.
            callback.onFail()
        }
    }

    /**
     * Only the username is sent; a thrown exception is reported through callback.onFail.
     */
    fun getCharityList(callback: ApiCharityCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETCHARITYLIST"
        map["username"] = Session.instance.cachedUser!!.number
        try {
            remoteDataSource.makeApiCall(map, GetCharityListCallback(callback))
        } catch (ex: Exception) {
            callback.onFail()
        }
    }

    /**
     * Same pattern as getCharityList, with a separate command and callback type.
     */
    fun getSoCharityList(callback: ApiGetSoCharityCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETSOCHARITYLIST"
        map["username"] = Session.instance.cachedUser!!.number
        try {
            remoteDataSource.makeApiCall(map, GetSoCharityListCallback(callback))
        } catch (ex: Exception) {
            callback.onFail()
        }
    }

    /**
     * productName goes into the "product" key exactly as passed.
     */
    fun getAccountList(productName: String, callback: ApiAccountCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETACCLIST"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["product"] = productName
        try {
            remoteDataSource.makeApiCall(map, GetAccountListCallback(callback))
        } catch (ex: Exception) {
            callback.onFail()
        }
    }

    /**
     * Sends no pin, only the username and product name.
     */
    fun getProductAmount(productName: String, callback: ApiProductsAmountCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETPRODUCTAMT"
        map["username"] = Session.instance.cachedUser!!.number
        map["product"] = productName
        try {
            remoteDataSource.makeApiCall(map, GetProductAmountCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * The string index is sent as "accountindex" exactly as passed. Reports through
     * ApiDefaultCallback.
     */
    fun deleteAccount(index: String, callback: ApiDefaultCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_DELETEACC"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["accountindex"] = index
        try {
            remoteDataSource.makeApiCall(map, DeleteAccountCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the caller's map unchanged; the caller supplies the command and credentials.
     */
    fun addAccount(map: HashMap<String, String>, callback: ApiCallbacks) {
        try {
            remoteDataSource.makeApiCall(map, AddAccountCallback(callback))
        } catch (ex: Exception) {
        }
    }


    /**
     * Sends no user fields, so it can run before login.
     */
    fun getCustomerServiceInfo(callback: ApiHotlineCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETCSPLUS"
        try {
            remoteDataSource.makeApiCall(map, GetCustomerServiceInfoCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends no pin. The product name selects which denominations the server returns.
     */
    fun getGiftCardDenomination(productName: String, callback: ApiDenominationCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETDENOLIST"
        map["username"] = Session.instance.cachedUser!!.number
        map["product"] = productName
        try {
            remoteDataSource.makeApiCall(map, GetGiftCardDenominationCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * The amount argument is sent under the "deno" key, and the server's reply to that pair goes
     * to the caller.
     */
    fun convertDenominationToAmount(amount: String, productName: String, callback: ApiCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETDENOAMT"
        map["username"] = Session.instance.cachedUser!!.number
        map["product"] = productName
        map["deno"] = amount
        try {
            remoteDataSource.makeApiCall(map, ConvertDenominationToAmountCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * The old pin comes from the argument rather than from cachedUser. This method does not update
     * the cached pin, so that is up to the caller.
     */
    fun changePin(newPin: String, oldPin: String, callback: ApiCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_CHANGEPIN"
        map["username"] = Session.instance.cachedUser!!.number
        map["oldpin"] = oldPin
        map["newpin"] = newPin
        try {
            remoteDataSource.makeApiCall(map, ChangePinCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Every argument is a string sent exactly as given. recswitch goes under "recurringswitch" and
     * dayset under "dayset", so the caller must format them as the server expects.
     */
    fun addItemToCart(
        productName: String,
        accountNo: String,
        description: String,
        amount: String,
        recswitch: String,
        dayset: String,
        callback: ApiCallbacks
    ) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_ADDCART"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["product"] = productName
        map["accountno"] = accountNo
        map["accountdesc"] = description
        map["amount"] = amount
        map["recurringswitch"] = recswitch
        map["dayset"] = dayset
        try {
            remoteDataSource.makeApiCall(map, AddItemToCartCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Requires the cached user's credentials; the wrapper parses the cart for ApiCartCallback.
     */
    fun getCartList(callback: ApiCartCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETCARTLIST"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        try {
            remoteDataSource.makeApiCall(map, GetCartListCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * The index string goes into "cartindex" exactly as passed.
     */
    fun deleteCartItem(index: String, callback: ApiCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_DELETECART"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["cartindex"] = index
        try {
            remoteDataSource.makeApiCall(map, DeleteCartItemCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Pays with the card chosen by cardIndex. The request carries no cart contents, only the user,
     * pin and card index.
     */
    fun pay(cardIndex: String, callback: ApiPayCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_PAYBILLPLUS"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["cardindex"] = cardIndex
        // filterKeys builds a new map without "pin" just for printing, while the map actually sent
        // still holds the pin.
        println("=== map pay ${map.filterKeys { it != "pin" }}")
        try {
            remoteDataSource.makeApiCall(map, PayCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Shares ApiTransactionCallbacks with transactionsPlus; each request has its own wrapper
     * callback.
     */
    fun getTransactions(callback: ApiTransactionCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_VIEWTXNPLUS"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        println("=== map gettransactions ${map.filterKeys { it != "pin" }}")
        try {
            remoteDataSource.makeApiCall(map, GetTransactionsCallback(callback))
        } catch (ex: Exception) {
        }

    }

    /**
     * TxnIndex goes into "txnindex" exactly as passed. The debug lines leave out the pin.
     */
    fun transactionsPlus(TxnIndex: String, callback: ApiTransactionCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETTXNPLUS"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["txnindex"] = TxnIndex
        println("=== map transplus ${map.filterKeys { it != "pin" }}")
        println("=== txnindex reps $TxnIndex")
        try {
            remoteDataSource.makeApiCall(map, TransactionsPlusCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends only the command, so it does not need a cached user.
     */
    fun advert(callback: ApiAdvertCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETADS"
        try {
            remoteDataSource.makeApiCall(map, AdvertCallback(callback))
        } catch (ex: Exception) {
        }

    }


    /**
     * Requires the cached user's credentials; the wrapper parses standing orders for
     * ApiStandingOrderCallbacks.
     */
    fun getStandingOrder(callback: ApiStandingOrderCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETSOLIST"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        try {
            remoteDataSource.makeApiCall(map, GetStandingOrderCallback(callback))
        } catch (ex: Exception) {
        }

    }

    /**
     * Parses the reply the same way as getProducts but does not touch productsMap. If makeApiCall
     * throws, no callback method runs.
     */
    fun getStandingOrderProducts(callback: ApiProductsCallback) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETSOPRODUCTLIST"
        map["username"] = Session.instance.cachedUser!!.number
        try {
            remoteDataSource.makeApiCall(map, object : ApiCallbacks {
                override fun onSuccess(responseString: String) {
                    val parsedData = parseSingleStringList(responseString)
                    // A false first value becomes onFail with no detail.
                    if (parsedData.first)
                        callback.onSuccess(parsedData.second)
                    else
                        callback.onFail()
                }

                override fun onFail(responseString: String) {
                    callback.onFail()
                }
            })
        } catch (ex: Exception) {
        }
    }

    /**
     * The standing-order index is sent under "accountindex", the same key deleteAccount uses.
     */
    fun deleteStandingOrderItem(index: String, callback: ApiCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_DELETESO"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["accountindex"] = index
        try {
            remoteDataSource.makeApiCall(map, DeleteStandingOrderItemCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * notifySms defaults to the empty string and may also be passed as null.
     */
    fun addStandingOrderItem(
        index: String,
        product: String,
        accountNo: String,
        accountDesc: String,
        amount: String,
        daySet: String,
        callback: ApiCallbacks,
        notifySms: String? = ""
    ) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_ADDSO"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["accountindex"] = index
        map["product"] = product
        map["accountno"] = accountNo
        map["accountdesc"] = accountDesc
        map["amount"] = amount
        map["dayset"] = daySet
        // With the elvis fallback, the "notifysms" key is always sent: null becomes "" rather than
        // leaving the key out.
        map["notifysms"] = notifySms ?: ""
        try {
            remoteDataSource.makeApiCall(map, AddStandingOrderItemCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Unlike addStandingOrderItem, no product or account number is sent. The order is found by
     * index, and only the description, amount, day and SMS flag change.
     */
    fun editStandingOrderItem(
        index: String,
        accountDesc: String,
        amount: String,
        daySet: String,
        callback: ApiCallbacks,
        notifySms: String? = ""
    ) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_EDITSO"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["accountindex"] = index
        map["accountdesc"] = accountDesc
        map["amount"] = amount
        map["dayset"] = daySet
        // Null notifySms again becomes "", so the key is always present.
        map["notifysms"] = notifySms ?: ""
        try {
            remoteDataSource.makeApiCall(map, EditStandingOrderItemCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the merchant id with the username but no pin; the wrapper reports through
     * PendingQrCallbacks.
     */
    fun queryPendingQrTransaction(mid: String, callback: PendingQrCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETQR"
        map["username"] = Session.instance.cachedUser!!.number
        map["mid"] = mid
        try {
            remoteDataSource.makeApiCall(map, QueryPendingQrTransactionCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * merchant.id goes to "mid" and merchant.index to "qrindex", so the Merchant from
     * queryPendingQrTransaction can be passed straight in.
     */
    fun payQrTransaction(cardIndex: String, merchant: Merchant, callback: ApiPaymentCallbacks) {
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_PAYQR"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        map["cardindex"] = cardIndex
        map["mid"] = merchant.id
        map["qrindex"] = merchant.index
        try {
            remoteDataSource.makeApiCall(map, PayQrTransactionCallback(callback))
        } catch (extr: Exception) {
        }
    }

    /**
     * Uses makeTokenApiCall rather than makeApiCall. The map has no "command" key and sends the
     * user number as "phone" rather than "username", with "os" fixed to "A".
     */
    fun sendToken(token: String, callback: ApiPaymentCallbacks) {
        val map = HashMap<String, String>()
        map["phone"] = Session.instance.cachedUser!!.number
        map["os"] = "A"
        map["token"] = token
        try {
            remoteDataSource.makeTokenApiCall(map, SendTokenCallback(callback))
        } catch (ex: Exception) {
        }
    }

    /**
     * The names must be stored before the rebuild, because mapProductsToIconsDescription reads
     * productNames and not the argument.
     */
    private fun cacheProducts(products: List<String>) {
        productNames = products
        mapProductsToIconsDescription()
    }

    /**
     * Builds a new HashMap on each call, so a name missing from the latest list also disappears
     * from productsMap. Only the exact, case-sensitive names below get an entry; any other product
     * has no key, and get returns null for it. For example, ["POWERInstant", "Other"] gives one
     * entry: POWERInstant to (pwricon, cart_meter_no).
     */
    private fun mapProductsToIconsDescription() {
        if (productNames == null) return

        productsMap = HashMap()
        // productNames!![index] is the same element as s. A name that appears twice just writes
        // the same key twice with the same pair.
        productNames!!.forEachIndexed { index, s ->
            if (productNames!![index] == "POWERInstant") {
                productsMap!![productNames!![index]] = Pair(R.drawable.pwricon, R.string.cart_meter_no)
            }
            // The two phone top-up products share one icon and one label resource.
            if (productNames!![index] == "Progresif TopUp") {
                productsMap!![productNames!![index]] = Pair(R.drawable.phoneicon, R.string.cart_phone_no)
            }
            if (productNames!![index] == "EASI Top-Up") {
                productsMap!![productNames!![index]] = Pair(R.drawable.phoneicon, R.string.cart_phone_no)
            }
            // Gift-card names from here through "World of Warcraft" all map to giftsicon and
            // cart_gift_deno.
            if (productNames!![index] == "iTunes Gift Card (US)") {
                productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            }
            if (productNames!![index] == "Google Play Card (US)") {
                productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            }
            if (productNames!![index] == "Blizzard") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Minecraft") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Karma Koin") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Crunchyroll") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Roblox") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Playstation") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Nintendo") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "Xbox") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            if (productNames!![index] == "World of Warcraft") productsMap!![productNames!![index]] = Pair(R.drawable.giftsicon, R.string.cart_gift_deno)
            // "Charities" is the only entry whose second value is 0 rather than a string resource,
            // so code that reads the label must handle 0.
            if (productNames!![index] == "Charities") productsMap!![productNames!![index]] = Pair(R.drawable.charity_icon, 0)
        }

    }

    /**
     * Returns the field itself, which is null before the first successful getProducts. A later
     * cacheProducts assigns a new map, so a map returned earlier does not show the update.
     */
    fun getProductsMap(): HashMap<String, Pair<Int, Int>>? {
        return productsMap
    }

    /** 👇👇👇👇👇 Favourite Section 👇👇👇👇👇 */
    fun getFavList(callback: ApiFavCallback) {
        // Requires the cached user's credentials. The parsed list goes to ApiFavCallback, and the
        // favList field is not set here.
        val map = HashMap<String, String>()
        map["command"] = "MOBILE_GETFAVLIST"
        map["username"] = Session.instance.cachedUser!!.number
        map["pin"] = Session.instance.cachedUser!!.pin
        try {
            remoteDataSource.makeApiCall(map, GetFavListCallback(callback))
        } catch (ex: Exception) {
        }
    }
    /** 👆👆👆👆👆 Favourite Section 👆👆👆👆👆 */

}
