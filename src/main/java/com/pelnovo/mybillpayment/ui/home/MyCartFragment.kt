/*
 * Shows the cart items from the repository and keeps the bottom-navigation badge in step with
 * their count. getCartList fetches the list behind a loading screen and rebuilds the adapter,
 * placeholder, checkout button and badge each time. It runs when the view is created, when the tab
 * is shown again and after every successful delete. The host activity must implement
 * BottomNavigationCallbacks, and checkout is started through the host activity.
 */
package com.pelnovo.mybillpayment.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiCartCallback
import com.pelnovo.mybillpayment.model.CartItem
import com.pelnovo.mybillpayment.ui.cart.recycler.CartRecyclerAdapter
import com.pelnovo.mybillpayment.ui.checkout.CheckoutActivity
import com.pelnovo.mybillpayment.ui.gridview.RecyclerItemClickListener
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen

/**
 * My cart tab. A tap on an item offers to remove it; checkout pays the whole cart. The badge on
 * tab 3 counts the items.
 */
class MyCartFragment : Fragment() {
    /**
     * The adapter is null until the first successful load; rows can only be tapped once it is set,
     * since the rows come from it.
     */
    var adapter: CartRecyclerAdapter? = null
    var bottomNavigationCallbacks: BottomNavigationCallbacks? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the host activity does not implement
        // BottomNavigationCallbacks.
        bottomNavigationCallbacks = activity as BottomNavigationCallbacks
        requireView().findViewById<RecyclerView>(R.id.cartRecycler).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.cartRecycler).addOnItemTouchListener(
            RecyclerItemClickListener(requireActivity(), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The item is taken before the dialog opens, so a confirmed delete uses this
                    // item's index even if a reload swaps the adapter in the meantime.
                    val cartItem = adapter!!.cartItems[position]
                    showCustomDialog(getString(R.string.remove_cart_item_title), getString(R.string.remove_cart_item_caption),
                        getString(R.string.delete), negativeIcon = R.drawable.exit_icon) {
                        deleteCartItem(cartItem)
                    }
                }
            })
        )
        requireView().findViewById<MaterialButton>(R.id.checkoutButton).setOnClickListener {
            val intent = Intent(activity, CheckoutActivity::class.java)
            intent.putExtra(CheckoutActivity.ACTION_TYPE, CheckoutActivity.Action.PAYMENT)
            // Started from the activity, so HomeActivity receives the checkout result for 929.
            requireActivity().startActivityForResult(intent, 929)
        }
        // This is the first load; later loads come from onHiddenChanged and from deleteCartItem.
        getCartList()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The cart may have changed while another tab was shown.
        if (!hidden) getCartList()
    }

    private fun getCartList() {
        showLoadingScreen()
        Services.repository.getCartList(object : ApiCartCallback {
            override fun onSuccess(carts: List<CartItem>) {
                hideLoadingScreen()
                // Each load builds a fresh adapter, and adapter then points at the list that the
                // tap listener indexes.
                adapter = CartRecyclerAdapter(carts, Services.repository.getProductsMap())
                requireView().findViewById<RecyclerView>(R.id.cartRecycler).adapter = adapter
                requireView().findViewById<TextView>(R.id.cartPlaceholderText).visibility = if (carts.isEmpty()) View.VISIBLE else View.GONE
                requireView().findViewById<MaterialButton>(R.id.checkoutButton).visibility = if (carts.isEmpty()) View.GONE else View.VISIBLE
                // Example: three items set the badge text "3" on tab 3, while an empty cart
                // removes the badge.
                if (carts.isNotEmpty()) bottomNavigationCallbacks?.setNotificationBadge(carts.size.toString(), 3)
                else bottomNavigationCallbacks?.removeNotificationBadge(3)
            }

            // A failed load leaves the previous adapter, placeholder and badge as they were.
            override fun onFail() {
                hideLoadingScreen()
            }
        })
    }

    private fun deleteCartItem(cartItem: CartItem) {
        showLoadingScreen()
        // The loading screen stays up through the follow-up getCartList, which shows it again and
        // hides it when the list arrives.
        Services.repository.deleteCartItem(cartItem.index, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                getCartList()
            }

            // Only the failure path hides the loading screen here, and the cart is not reloaded.
            override fun onFail(responseString: String) {
                hideLoadingScreen()
                showCustomDialog(caption = responseString)
            }
        })
    }
}
