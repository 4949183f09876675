/*
 * Feeds MyModel tiles to a RecyclerView, inflating item_grid for each holder and setting its icon
 * and label on every bind.
 */
package com.pelnovo.mybillpayment.ui.gridview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R

/**
 * Keeps the caller's list itself, not a copy, so tiles added to it before the next layout pass
 * are shown.
 */
class MyAdapter(val context: Context, val itemList: List<MyModel>) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // icon is used as a drawable resource id.
        holder.itemView.findViewById<ImageView>(R.id.gridIcon).setImageResource(itemList[position].icon)
        holder.itemView.findViewById<TextView>(R.id.gridDescription).text = itemList[position].description
    }

    override fun getItemCount(): Int = itemList.size

    /**
     * The holder caches no views, so each bind looks up gridIcon and gridDescription again by id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
