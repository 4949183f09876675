/*
 * Loads standing orders through the repository and shows them in a RecyclerView, building a new
 * adapter on every load. Every reload goes through getStandingOrders: the first view creation, an
 * add or edit returning RESULT_OK, and a successful delete. Callers show the loading screen, and
 * only the load callbacks hide it. The adapter field is shared by the load callback and the swipe
 * handler. Deleting takes two steps: a swipe opens a confirmation dialog, and its callback runs
 * deleteOrder.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiStandingOrderCallbacks
import com.pelnovo.mybillpayment.model.StandingOrderItem
import com.pelnovo.mybillpayment.ui.standingorder.recycler.OrderRecyclerAdapter
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen

/**
 * Standing order list. A tap on a row opens it for editing, a swipe asks before deleting it, and
 * the add action opens an empty order. The list is reloaded when an add or edit returns RESULT_OK.
 */
class StandingOrderFragment : Fragment() {

    companion object {
        /**
         * One request code serves both add and edit, so onActivityResult reloads after either one.
         */
        const val ADD_EDIT_ORDER = 282
    }

    /**
     * Null until the first successful load, then replaced by a new instance on each reload.
     */
    var adapter: OrderRecyclerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for this fragment's onOptionsItemSelected to receive menu clicks.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_standing_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.standingOrdersRecycler).layoutManager = LinearLayoutManager(activity)
        // No drag directions and onMove returning false turn off reordering, so only left or right
        // swipes count.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The row is put back at once; it goes only when the list is reloaded after the
                // delete.
                adapter?.notifyItemChanged(viewHolder.adapterPosition)
                // The order is looked up by adapter position in the adapter's standingOrders list.
                // The !! holds because rows exist only once an adapter has been attached.
                showDeleteOrderDialog(adapter!!.standingOrders[viewHolder.adapterPosition])
            }
        }).attachToRecyclerView(requireView().findViewById(R.id.standingOrdersRecycler))
        // getStandingOrders does not show the loading screen itself, so it is shown here first.
        showLoadingScreen()
        getStandingOrders()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.standing_order_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_standing_order -> {
                val intent = Intent(context, AddEditStandingOrderActivity::class.java).apply {
                    putExtra(AddEditStandingOrderActivity.EXTRA_ORDER_ACTION_TYPE, AddEditStandingOrderActivity.Action.ADD_NEW_ORDER)
                }
                startActivityForResult(intent, ADD_EDIT_ORDER)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancelled add or edit, leaves the current list in
        // place.
        if (requestCode == ADD_EDIT_ORDER && resultCode == Activity.RESULT_OK) {
            showLoadingScreen()
            getStandingOrders()
        }
    }

    /**
     * Expects the caller to have shown the loading screen already. Both outcomes hide it.
     */
    private fun getStandingOrders() {
        Services.repository.getStandingOrder(object : ApiStandingOrderCallbacks {
            override fun onSuccess(standingOrders: List<StandingOrderItem>) {
                hideLoadingScreen()
                adapter = OrderRecyclerAdapter(standingOrders, Services.repository.getProductsMap())
                // A row tap passes a bundle from the adapter, which becomes the edit screen's
                // extras together with EDIT_ORDER.
                adapter?.callback = object : OrderRecyclerAdapter.Callback {
                    override fun onItemClicked(bundle: Bundle) {
                        val intent = Intent(activity, AddEditStandingOrderActivity::class.java).apply {
                            putExtras(bundle)
                            putExtra(AddEditStandingOrderActivity.EXTRA_ORDER_ACTION_TYPE, AddEditStandingOrderActivity.Action.EDIT_ORDER)
                        }
                        startActivityForResult(intent, ADD_EDIT_ORDER)
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.standingOrdersRecycler).adapter = adapter
                // The empty-list message shows only when zero orders come back. With one or more
                // orders it is GONE.
                requireView().findViewById<TextView>(R.id.noStandingOrdersTV).visibility =
                    if (standingOrders.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFail() {
                // On failure the previous adapter and rows stay on screen and no message is shown.
                hideLoadingScreen()
            }
        })
    }

    /**
     * The order object is captured in the dialog callback, so the delete runs only if the dialog
     * invokes it.
     */
    fun showDeleteOrderDialog(order: StandingOrderItem) {
        showCustomDialog(
            title = getString(R.string.delete_standing_order),
            caption = getString(R.string.sure_to_delete_standing_order),
            buttonCaption = getString(R.string.delete),
            negativeIcon = R.drawable.exit_icon,
            callback = { deleteOrder(order) }
        )
    }

    private fun deleteOrder(order: StandingOrderItem) {
        showLoadingScreen()
        // The order is deleted by its index field, not by its list position.
        Services.repository.deleteStandingOrderItem(order.index, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                // The loading screen stays up here, and the reload hides it when it ends.
                getStandingOrders()
            }

            // On failure the loading screen is hidden and the server's response text is shown as
            // the caption.
            override fun onFail(responseString: String) {
                hideLoadingScreen()
                showCustomDialog(caption = responseString)
            }
        })
    }
}
