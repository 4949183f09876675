/*
 * Builds the home screen of a bill-payment app. It shows a three-column grid of product
 * categories, a horizontal row of saved favourites, an advert image, and a notification badge on
 * the host's bottom navigation. onCreateView inflates the layout and queues the product and
 * favourite requests; onViewCreated wires the favourites list and then starts the notification and
 * advert requests. The repository's product names are joined into the single string myproducts,
 * and each later choice (which tiles appear, which rows a picker dialog shows) is a substring test
 * on that string. Taps on a tile, a dialog row or a favourite end in showTopUp or showTopUpFav,
 * which start TopUpActivity with a TopUpType extra.
 */
package com.pelnovo.mybillpayment.ui.home

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiAdvertCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiFavCallback
import com.pelnovo.mybillpayment.data.repository.ApiListCallback
import com.pelnovo.mybillpayment.data.repository.ApiProductsCallback
import com.pelnovo.mybillpayment.model.BillNotification
import com.pelnovo.mybillpayment.model.FavItem
import com.pelnovo.mybillpayment.ui.cart.FavListRecyclerAdapter
import com.pelnovo.mybillpayment.ui.gridview.MyAdapter
import com.pelnovo.mybillpayment.ui.gridview.MyModel
import com.pelnovo.mybillpayment.ui.gridview.RecyclerItemClickListener
import com.pelnovo.mybillpayment.ui.home.recycler.NotificationRecycleAdapter
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isNetworkConnected

class HomeFragment : Fragment() {
    /**
     * Assigned only in the notifications success callback; updateNotificationCounter and
     * getNewNotificationCount dereference it with !!, so they may run only after that assignment.
     */
    var adapter: NotificationRecycleAdapter? = null
    /**
     * Filled in onViewCreated by casting the host activity, so the host must implement
     * BottomNavigationCallbacks or that cast throws ClassCastException.
     */
    var bottomNavigationCallbacks: BottomNavigationCallbacks? = null
    /**
     * Handle to the adapter installed on favsRecycler; getFavList pushes each loaded list into it.
     */
    var favadapter: FavListRecyclerAdapter? = null
    /**
     * Backs both the grid adapter and the tile click listener, so a tapped position indexes the
     * same entry that was drawn.
     */
    lateinit var itemList : MutableList<MyModel>
    lateinit var myadapter : MyAdapter
    /**
     * Total notifications in the last reply, read or unread; the badge uses the unread count
     * instead.
     */
    internal var notificationCount: Int = 0
    private var rootView: View? = null
    /**
     * The product list's toString form, e.g. listOf("EASI Top-Up", "Charities") becomes "[EASI
     * Top-Up, Charities]". It stays empty until getProducts succeeds, so every contains test
     * before then is false.
     */
    private var myproducts = ""
    internal var flag = ""
    internal var clickfavname = ""
    internal var clickfavnumber = ""
    internal var clickfavdesc = ""
    internal var clickfavrecswitch = ""


    private var myreturn = ""
    /**
     * Label of the last tapped grid tile.
     */
    var myclickproduct = ""

    /**
     * Starts empty; replaced wholesale by each successful favourites reply.
     */
    var favlist : List<FavItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        itemList = mutableListOf()
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        // getProducts and getFavList start before the view is returned. A reply that arrives while
        // the fragment has no view (the screen was left) is dropped, as requireView() would throw.
        this.activity?.runOnUiThread(object: Runnable {
            override fun run() {
                getProducts()
                getFavList()

            }
        })
        return rootView
    }

    /**
     * Rebuilds the category grid from myproducts. It installs a three-column GridLayoutManager and
     * a MyAdapter over itemList, then appends one tile per category whose product names occur in
     * the string. The order of the checks is the tile order: EASI, Progresif, imagine, gift cards,
     * charities, prepaid electricity, DES. itemList is emptied only in onCreateView, so this is
     * meant to run once per view.
     */
    private fun initData() {
        println("=== myprducts inside method:" +myproducts)

        val context = activity as Context
        // get the reference of RecyclerView

        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycler_view)
        // set a GridLayoutManager with 3 columns
        recyclerView?.setLayoutManager(GridLayoutManager(context, 3));

        // set the Adapter to RecyclerView
        recyclerView?.setAdapter(MyAdapter(context, itemList))

        // Example: with myproducts "[EASI Top-Up, POWERInstant]" the grid gets two tiles, the EASI
        // top-up tile and then the prepaid electricity tile.
        if (myproducts.contains("EASI Top-Up")) {
            itemList.add(MyModel(R.drawable.phoneicon, getString(R.string.easi_ntopup)))
        }
        // Any one of three Progresif products yields the single tile; customdialogprogresif later
        // decides which of them to offer.
        if (myproducts.contains("Progresif TopUp") || myproducts.contains("Progresif ZOOM!") || myproducts.contains("Progresif Postpaid")) {
            itemList.add(MyModel(R.drawable.phoneicon, getString(R.string.progresif_products)))
        }
        if (myproducts.contains("imagine WiFi Prepaid") || myproducts.contains("imagine Wish Prepaid")) {
            itemList.add(MyModel(R.drawable.phoneicon, getString(R.string.imagine)))
        }
        // One gift-card brand is enough for the shared tile; customdialoggiftcard hides the brands
        // that are not offered.
        if (myproducts.contains("Google Play Card (US)") || myproducts.contains("iTunes Gift Card (US)") || myproducts.contains("Blizzard") || myproducts.contains("Minecraft") || myproducts.contains("Karma Koin")
            || myproducts.contains("Crunchyroll")
            || myproducts.contains("Roblox")
            || myproducts.contains("Playstation")
            || myproducts.contains("Nintendo")
            || myproducts.contains("Xbox")
            || myproducts.contains("World of Warcraft"))
        {
            itemList.add(MyModel(R.drawable.giftsicon, getString(R.string.gift_cards)))
        }
        if (myproducts.contains("Charities")) {
            itemList.add(MyModel(R.drawable.charity_icon, getString(R.string.charities)))
        }
        if (myproducts.contains("POWERInstant")) {
            itemList.add(MyModel(R.drawable.pwricon, getString(R.string.prepaid_nelectricity)))
        }
        // A substring test, so any product name containing these three letters, such as "DES
        // Postpaid", adds the tile.
        if (myproducts.contains("DES")) {
            itemList.add(MyModel(R.drawable.pwricon, getString(R.string.des_postpaid)))
        }

        // Dispatch goes by the tapped tile's label text, which comes from string resources, so
        // each branch works only while the matching resource text contains its keyword. The ifs
        // are independent, so a label holding two keywords would start both actions.
        recyclerView!!.addOnItemTouchListener(
            RecyclerItemClickListener(requireActivity(), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                   // position comes from the same itemList the adapter renders, so it always names
                   // the tile under the finger.
                   myclickproduct = itemList[position].description.toString()
                    if(myclickproduct.contains("EASI")) showTopUp(topUpType = TopUpActivity.TopUpType.EASI)
                    if(myclickproduct.contains("Progresif")) customdialogprogresif()
                    if(myclickproduct.contains("Imagine")) customdialogimagine()
                    if(myclickproduct.contains("POWERInstant")) showTopUp(topUpType = TopUpActivity.TopUpType.ELECTRIC)
                    if(myclickproduct.contains("Gift Cards")) customdialoggiftcard()
                    if(myclickproduct.contains("Charities")) showTopUp(topUpType = TopUpActivity.TopUpType.CHARITY)
                    if(myclickproduct.contains("DES")) showTopUp(topUpType = TopUpActivity.TopUpType.DES)
                }
            })
        )
    }

    private fun initFavData() {
        println("=== myprducts inside method:" +myproducts)

        val activity = activity as Context
        // get the reference of RecyclerView

        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycler_view)
        // set a GridLayoutManager with 3 columns
        recyclerView?.setLayoutManager(GridLayoutManager(activity, 3));

        // set the Adapter to RecyclerView
        recyclerView?.setAdapter(MyAdapter(activity, itemList))

        if (myproducts.contains("EASI Top-Up")) {
            itemList.add(MyModel(R.drawable.phoneicon, getString(R.string.easi_ntopup)))
        }
        if (myproducts.contains("Progresif TopUp") || myproducts.contains("Progresif ZOOM!")) {
            itemList.add(MyModel(R.drawable.phoneicon, getString(R.string.progresif_products)))
        }
        if (myproducts.contains("POWERInstant")) {
            itemList.add(MyModel(R.drawable.pwricon, getString(R.string.prepaid_nelectricity)))
        }
        if (myproducts.contains("Google Play Card (US)") || myproducts.contains("iTunes Gift Card (US)") || myproducts.contains("Blizzard") || myproducts.contains("Minecraft") || myproducts.contains("Karma Koin")
            || myproducts.contains("Crunchyroll")
            || myproducts.contains("Roblox")
            || myproducts.contains("Playstation")
            || myproducts.contains("Nintendo")
            || myproducts.contains("Xbox")
            || myproducts.contains("World of Warcraft"))
        {
            itemList.add(MyModel(R.drawable.giftsicon, getString(R.string.gift_cards)))
        }
        if (myproducts.contains("Charities")) {
            itemList.add(MyModel(R.drawable.charity_icon, getString(R.string.charities)))
        }

        recyclerView!!.addOnItemTouchListener(
            RecyclerItemClickListener(
                requireActivity(),
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        myclickproduct = itemList[position].description.toString()
                        if (myclickproduct.contains("POWERInstant")) showTopUp(
                            topUpType = TopUpActivity.TopUpType.ELECTRIC
                        )
                        if (myclickproduct.contains("Progresif")) customdialogprogresif()
                        if (myclickproduct.contains("EASI")) showTopUp(topUpType = TopUpActivity.TopUpType.EASI)
                        if (myclickproduct.contains("Gift Cards")) customdialoggiftcard()
                        if (myclickproduct.contains("Charities")) showTopUp(topUpType = TopUpActivity.TopUpType.CHARITY)
                        if (myclickproduct.contains("Imagine")) showTopUp(topUpType = TopUpActivity.TopUpType.IMAGINEWISHPREPAID)
                        if (myclickproduct.contains("Imagine")) showTopUp(topUpType = TopUpActivity.TopUpType.IMAGINEWIFIPREPAID)


                    }
                }))


    }

    /**
     * Runs right after onCreateView returns the view, so requireView() is safe throughout this
     * method.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        bottomNavigationCallbacks = activity as BottomNavigationCallbacks
        // Horizontal, non-reversed layout: favourites scroll sideways starting from the left.
        val horizontalLayoutManage = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // Removes the overscroll glow at the ends of the favourites row.
        requireView().findViewById<RecyclerView>(R.id.favsRecycler).overScrollMode = View.OVER_SCROLL_NEVER

        requireView().findViewById<RecyclerView>(R.id.favsRecycler).layoutManager = horizontalLayoutManage

        // The adapter starts with whatever favlist holds now, usually the empty initial list;
        // getFavList swaps in the loaded list later.
        requireView().findViewById<RecyclerView>(R.id.favsRecycler).adapter = FavListRecyclerAdapter(favlist)
        // Favourite names below must match exactly, unlike the contains tests used for the grid,
        // and any name not listed opens the CHARITY type.
        favadapter = requireView().findViewById<RecyclerView>(R.id.favsRecycler).adapter as FavListRecyclerAdapter
        // A tap opens the top-up screen of the favourite's product, prefilled from the favourite.
        favadapter?.onItemClick = { fav ->
            val topUpType = when (fav.name) {
                "POWERInstant" -> TopUpActivity.TopUpType.ELECTRIC
                "EASI Top-Up" -> TopUpActivity.TopUpType.EASI
                "Progresif TopUp" -> TopUpActivity.TopUpType.PROGRESIF
                "Progresif Postpaid" -> TopUpActivity.TopUpType.PROGRESIFPOSTPAID
                "DES Postpaid" -> TopUpActivity.TopUpType.DES
                "imagine WiFi Prepaid" -> TopUpActivity.TopUpType.IMAGINEWIFIPREPAID
                "imagine Wish Prepaid" -> TopUpActivity.TopUpType.IMAGINEWISHPREPAID
                else -> TopUpActivity.TopUpType.CHARITY
            }
            showTopUpFav(topUpType, "fromfavourite", fav.name, fav.number, fav.description, fav.recswitch)
        }

        // onInterceptTouchEvent returns false, so every touch still reaches the items and this
        // listener changes neither taps nor scrolling.
        requireView().findViewById<RecyclerView>(R.id.favsRecycler).addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = false

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        // These two requests start only once the view exists; products and favourites were already
        // queued in onCreateView.
        getNotifications()
        getAdvert()

    }


    /**
     * On success it records the joined names and builds the grid through initData; on failure it
     * hides the ly1 and ly2 sections instead.
     */
    private fun getProducts() {

        Services.repository.getProducts(object : ApiProductsCallback {

            override fun onSuccess(products: List<String>) {
                // Replies can arrive after the view is gone; returning early keeps requireView()
                // and initData away from a missing layout.
                if (view == null) return

                // The bracketed, comma-separated form is what every later contains test searches,
                // so a keyword can match part of any product name.
                myproducts = products.toString()
                initData()
            }

            override fun onFail() {
                if (view == null) return
                requireView().findViewById<LinearLayout>(R.id.ly1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ly2).visibility = View.GONE
            }
        })
    }

    /**
     * A non-empty reply is treated as an image URL and loaded by Picasso into advertImage; an
     * empty reply hides the image.
     */
    private fun getAdvert() {

        println("=== getadvert masuk")
        Services.repository.advert(object : ApiAdvertCallbacks {

            override fun onSuccess(responseString: String) {
                if (view == null) return
                println("=== response home adv " +responseString)
                if (responseString != ""){
                    println("=== imageurl " +responseString)
                    Picasso.with(context)
                        .load(responseString)
                        .into(requireView().findViewById<ImageView>(R.id.advertImage))
                }else{
                    requireView().findViewById<ImageView>(R.id.advertImage).visibility = View.GONE
                }

            }

            override fun onFail() {
                if (view == null) return
                // Clears any loading screen before hiding the advert slot, since no advert will be
                // drawn.
                hideLoadingScreen()
                // AdvertCallback reports an empty reply (no advert) here, not to onSuccess.
                requireView().findViewById<ImageView>(R.id.advertImage).visibility = View.GONE
            }
        })

    }

    /**
     * Returns a third of the screen width in pixels, matching the three grid columns; for example,
     * a width of 1080 px gives 360.
     */
    fun calculateSizeOfView(context : Context): Int {
        val displayMetrics : DisplayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels/3
        return width
    }

    private fun getFavList() {

        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.favsRecycler)

        Services.repository.getFavList(object : ApiFavCallback {

            // favs is replaced before notifyDataSetChanged, so the full rebind draws from the new
            // list. favlist is kept too, so the stored copy and the adapter hold the same list.
            override fun onSuccess(list: List<FavItem>) {
                if (view == null) return
                favlist = list
                favadapter?.favs = favlist
                requireView().findViewById<RecyclerView>(R.id.favsRecycler).adapter?.notifyDataSetChanged()
            }

            override fun onFail() {
                // A failed favourites request keeps favlist with its previous contents.
            }
        })

    }

    /**
     * Sends the notification list command with the cached user's number and pin; both reads use
     * !!, so a session with a cached user must exist before this runs.
     */
    private fun getNotifications() {
        val params: HashMap<String, String> = HashMap()
        params["command"] = "MOBILE_GETNOTELIST"
        params["username"] = Session.instance.cachedUser!!.number
        params["pin"] = Session.instance.cachedUser!!.pin

        Services.repository.getAllNotifications(
            params,
            object : ApiListCallback<BillNotification> {
                override fun onSuccess(list: List<BillNotification>) {
                    if (view == null) return
                    // A fresh adapter per reply, with an empty click action, holds the list that
                    // updateNotificationCounter and getNewNotificationCount read.
                    adapter = NotificationRecycleAdapter(list.toMutableList()) {}
                    // Must follow the assignment above, because the counter reads adapter with !!.
                    updateNotificationCounter()
                }

                override fun onFail() {
                }
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by the host or other fragments, so only scan_menu's
        // items show while this fragment is active.
        menu.clear()
        inflater.inflate(R.menu.scan_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Order matters: notificationCount is set first, because showPlaceholderOrRecyclerView
     * branches on it, and the badge is set last from the unread count.
     */
    private fun updateNotificationCounter() {
        notificationCount = adapter!!.notifications.size
        showPlaceholderOrRecyclerView()
        setNotificationBadge()
    }

    internal fun showPlaceholderOrRecyclerView() {
        String.format(getString(R.string.notification_with_counter), notificationCount)
        // Zero notifications lead to the placeholder path; any other count leads to the list path.
        if (notificationCount == 0) {
            showNotificationPlaceholders()
        } else {
            showNotificationRecyclerView()
        }
    }

    internal fun showNotificationPlaceholders() {
        // Resets the total so later reads agree with the placeholder state.
        notificationCount = 0
        String.format(getString(R.string.notification_with_counter), notificationCount)
        isNetworkConnected()
    }

    /**
     * Starts TopUpActivity with the type as an extra. The enum travels as a Serializable, and a
     * null type is passed as-is. The request is made through the host activity, so result 345
     * arrives in the activity's onActivityResult, not this fragment's. Nothing starts when the
     * fragment is detached.
     */
    internal fun showTopUp(topUpType: TopUpActivity.TopUpType?) {
        val intent = Intent(context, TopUpActivity::class.java)
        intent.putExtra("TOP_UP_TYPE", topUpType)
        if (activity != null) {
            activity!!.startActivityForResult(intent, 345)
        }
    }

    /**
     * Same launch as showTopUp, plus five string extras taken from the tapped favourite under the
     * keys flag, getfavname, getfavnumber, getfavdesc and getfavrecswitch.
     */
    internal fun showTopUpFav(topUpType: TopUpActivity.TopUpType?, myflag: String, myname: String, mynumber: String, mydesc: String, myrecswitch: String){

        val intent = Intent(context, TopUpActivity::class.java)
        intent.putExtra("TOP_UP_TYPE", topUpType)
        intent.putExtra("flag",myflag)
        intent.putExtra("getfavname", myname)
        intent.putExtra("getfavnumber", mynumber)
        intent.putExtra("getfavdesc", mydesc)
        intent.putExtra("getfavrecswitch", myrecswitch)
        // If a TopUpActivity instance already sits in the task, it is brought to the front instead
        // of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (activity != null) {
            activity!!.startActivityForResult(intent, 345)
        }
    }

    /**
     * Example: five notifications with two unread show badge "2" on bottom-navigation item 1; with
     * none unread, the badge on item 1 is removed.
     */
    internal fun setNotificationBadge() {
        val notificationCount = getNewNotificationCount()
        if (notificationCount > 0) {
            println("=== notificationcount " +notificationCount)
            bottomNavigationCallbacks?.setNotificationBadge(notificationCount.toString(), 1)
        } else {
            bottomNavigationCallbacks?.removeNotificationBadge(1)
        }
    }

    private fun getNewNotificationCount(): Int {
        var count = 0
        // Counts entries whose isRead is false; read entries never add to the badge.
        for (notification in adapter!!.notifications) {
            if (!notification.isRead) {
                count++
            }
        }
        return count
    }



    /**
     * Gives every item spaceHeight on its left, right and bottom edges and none on top. For
     * example, with 8 px, two neighbours in a row end up 16 px apart.
     */
    class MarginItemDecoration(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            parent.getChildAdapterPosition(view)
            outRect.left = spaceHeight
            outRect.right = spaceHeight
            outRect.bottom = spaceHeight
        }
    }

    /**
     * Only horizontal offsets are set: super first zeroes the rect, then left and right each get
     * horizontalSpacing, so 10 px leaves 20 px between neighbours.
     */
    class DefautItemDecorator(private val horizontalSpacing: Int, private val verticalSpacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            // Add horizontal spacing on both sides of this element
            outRect.right = horizontalSpacing
            outRect.left = horizontalSpacing

            parent.getChildLayoutPosition(view)
        }
    }

    /**
     * Shows the Progresif picker with three rows: top-up, ZOOM and postpaid. Each row is hidden
     * unless its product name occurs in myproducts.
     */
    private fun customdialogprogresif() {

        val dialog = activity?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.setContentView(R.layout.customdialog_progresif)

        // If activity is null, dialog is null and these casts throw; past this point dialog is
        // known to be non-null.
        var lyprogresiftopup = dialog?.findViewById(R.id.lyprogresiftopup) as LinearLayout
        var lyprogresifzoom = dialog?.findViewById(R.id.lyprogresifzoom) as LinearLayout
        var lyprogresifpostpaid = dialog?.findViewById(R.id.lyprogresifpostpaid) as LinearLayout

        println("=== myproduct for progresif "+myproducts)
        when{
            !myproducts.contains("Progresif TopUp")-> lyprogresiftopup.visibility = View.GONE
            else -> lyprogresiftopup.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Progresif ZOOM!") -> {
                lyprogresifzoom.visibility = View.GONE
                // When ZOOM is missing the top-up row gets a plain white background, and the
                // postpaid check below does the same, so a lone top-up row is drawn white.
                lyprogresiftopup.background = ContextCompat.getDrawable(requireContext(), R.color.colorPureWhite)
            }
            else -> lyprogresifzoom.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Progresif Postpaid") -> {
                lyprogresifpostpaid.visibility = View.GONE
                lyprogresiftopup.background = ContextCompat.getDrawable(requireContext(), R.color.colorPureWhite)
            }
            else -> lyprogresifpostpaid.visibility = View.VISIBLE
        }

        // Each row opens its own top-up type and then closes the picker.
        lyprogresiftopup.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.PROGRESIF)
            dialog?.dismiss()
        }
        lyprogresifzoom.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.PROGRESIFZOOM)
            dialog?.dismiss()
        }
        lyprogresifpostpaid.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.PROGRESIFPOSTPAID)
            dialog?.dismiss()
        }
        dialog?.show()
    }

    /**
     * Shows the gift-card picker. The pattern matches the Progresif dialog: eleven brand rows,
     * each hidden when its brand name is absent from myproducts.
     */
    private fun customdialoggiftcard() {

        val dialog = activity?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.setContentView(R.layout.customdialog_giftcards)

        var lygoogleplaycard = dialog?.findViewById(R.id.lygoogleplaycard) as LinearLayout?
        var lyitunesgiftcard = dialog?.findViewById(R.id.lyitunesgiftcard) as LinearLayout
        var lyblizzard = dialog?.findViewById(R.id.lyblizzard) as LinearLayout
        var lyminecraft = dialog?.findViewById(R.id.lyminecraft) as LinearLayout
        var lykarmakoin = dialog?.findViewById(R.id.lykarmakoin) as LinearLayout
        var lycrunchyroll = dialog?.findViewById(R.id.lycrunchyroll) as LinearLayout
        var lyroblox = dialog?.findViewById(R.id.lyroblox) as LinearLayout
        var lyps = dialog?.findViewById(R.id.lyps) as LinearLayout
        var lynintendo = dialog?.findViewById(R.id.lynintendo) as LinearLayout
        var lyxbox = dialog?.findViewById(R.id.lyxbox) as LinearLayout
        var lywow = dialog?.findViewById(R.id.lywow) as LinearLayout


        when{
            // The !! here narrows lygoogleplaycard to non-null, so the later plain calls on it
            // compile.
            !myproducts.contains("Google Play Card (US)") -> lygoogleplaycard!!.visibility = View.GONE
            else -> lygoogleplaycard!!.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("iTunes Gift Card (US)") -> {
                lyitunesgiftcard.visibility = View.GONE
                // The Google Play row turns plain white when iTunes, Minecraft or Karma Koin is
                // missing; the other brands leave its background unchanged.
                lygoogleplaycard.background = ContextCompat.getDrawable(requireContext(), R.color.colorPureWhite)
            }
            else -> lyitunesgiftcard.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Blizzard") -> {
                lyblizzard.visibility = View.GONE
            }
            else -> lyblizzard.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Minecraft") -> {
                lyminecraft.visibility = View.GONE
                lygoogleplaycard.background = ContextCompat.getDrawable(requireContext(), R.color.colorPureWhite)
            }
            else -> lyminecraft.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Karma Koin") -> {
                lykarmakoin.visibility = View.GONE
                lygoogleplaycard.background = ContextCompat.getDrawable(requireContext(), R.color.colorPureWhite)
            }
            else -> lykarmakoin.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Crunchyroll") -> {
                lycrunchyroll.visibility = View.GONE
            }
            else -> lycrunchyroll.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Roblox") -> {
                lyroblox.visibility = View.GONE
            }
            else -> lyroblox.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Playstation") -> {
                lyps.visibility = View.GONE
            }
            else -> lyps.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Nintendo") -> {
                lynintendo.visibility = View.GONE
            }
            else -> lynintendo.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("Xbox") -> {
                lyxbox.visibility = View.GONE
            }
            else -> lyxbox.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("World of Warcraft") -> {
                lywow.visibility = View.GONE
            }
            else -> lywow.visibility = View.VISIBLE
        }

        // Plain dialog calls compile because the non-null casts above succeed only when dialog is
        // non-null.
        lygoogleplaycard.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.GOOGLE)
            dialog.dismiss()
        }
        lyitunesgiftcard.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.ITUNES)
            dialog.dismiss()
        }
        lyblizzard.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.BLIZZARD)
            dialog.dismiss()
        }
        lyminecraft.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.MINECRAFT)
            dialog.dismiss()
        }
        lykarmakoin.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.KARMAKOIN)
            dialog.dismiss()
        }
        lycrunchyroll.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.CRUNCHYROLL)
            dialog.dismiss()
        }
        lyroblox.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.ROBLOX)
            dialog.dismiss()
        }
        lyps.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.PLAYSTATION)
            dialog.dismiss()
        }
        lynintendo.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.NINTENDO)
            dialog.dismiss()
        }
        lyxbox.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.XBOX)
            dialog.dismiss()
        }
        lywow.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.WOW)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Shows the imagine picker with a WiFi prepaid row and a Wish prepaid row, each hidden unless
     * its exact product name occurs in myproducts.
     */
    private fun customdialogimagine() {

        val dialog = activity?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.setContentView(R.layout.customdialog_imagine)

        val lywifiprepaid = dialog?.findViewById(R.id.lywifiprepaid) as LinearLayout
        val lymobileprepaid = dialog?.findViewById(R.id.lymobileprepaid) as LinearLayout



        when{
            !myproducts.contains("imagine WiFi Prepaid")-> lywifiprepaid.visibility = View.GONE
            else -> lywifiprepaid.visibility = View.VISIBLE
        }

        when{
            !myproducts.contains("imagine Wish Prepaid")-> lymobileprepaid.visibility = View.GONE
            else -> lymobileprepaid.visibility = View.VISIBLE
        }


        // WiFi and Wish rows map to separate top-up types; each click dismisses the dialog after
        // starting the activity.
        lywifiprepaid.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.IMAGINEWIFIPREPAID)
            dialog.dismiss()
        }
        lymobileprepaid.setOnClickListener {
            showTopUp(topUpType = TopUpActivity.TopUpType.IMAGINEWISHPREPAID)
            dialog.dismiss()
        }
        dialog?.show()
    }

    private fun showNotificationRecyclerView() {}


}
