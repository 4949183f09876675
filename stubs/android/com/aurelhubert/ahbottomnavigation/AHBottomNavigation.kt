/*
 * Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which no
 * registry here serves. It holds only what the app calls: tabs from a menu, the selected-tab
 * listener, the current tab, badges, the accent colour and the title sizes (in pixels).
 */
package com.aurelhubert.ahbottomnavigation

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AHBottomNavigation @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnTabSelectedListener {
        fun onTabSelected(position: Int, wasSelected: Boolean): Boolean
    }

    private val titles = mutableListOf<TextView>()
    private val badges = mutableListOf<TextView>()
    private var listener: OnTabSelectedListener? = null
    private var activeSize = 14f
    private var inactiveSize = 12f

    var accentColor: Int = Color.BLACK
        set(value) {
            field = value
            refresh()
        }

    var currentItem: Int = 0
        set(value) {
            val wasSelected = field == value
            field = value
            refresh()
            listener?.onTabSelected(value, wasSelected)
        }

    init {
        orientation = HORIZONTAL
    }

    fun addItem(title: CharSequence) {
        val position = titles.size
        val tab = LinearLayout(context)
        tab.orientation = VERTICAL
        tab.gravity = Gravity.CENTER
        val titleView = TextView(context)
        titleView.text = title
        val badgeView = TextView(context)
        badgeView.setTextColor(Color.WHITE)
        badgeView.setBackgroundColor(Color.RED)
        badgeView.visibility = View.GONE
        tab.addView(titleView)
        tab.addView(badgeView)
        tab.setOnClickListener { currentItem = position }
        titles.add(titleView)
        badges.add(badgeView)
        addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        refresh()
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener) {
        this.listener = listener
    }

    fun setTitleTextSize(activeSize: Float, inactiveSize: Float) {
        this.activeSize = activeSize
        this.inactiveSize = inactiveSize
        refresh()
    }

    /**
     * An empty text hides the badge of the tab at position.
     */
    fun setNotification(title: String?, position: Int) {
        // An out-of-range position is ignored here, while the library's setNotification throws
        // IndexOutOfBoundsException.
        val badge = badges.getOrNull(position) ?: return
        badge.text = title
        badge.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun refresh() {
        titles.forEachIndexed { position, titleView ->
            val selected = position == currentItem
            titleView.setTextColor(if (selected) accentColor else Color.GRAY)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (selected) activeSize else inactiveSize)
        }
    }
}
