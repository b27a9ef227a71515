/*
 * Binds each AdminSubUser to a row showing its display id, its name (marked when inactive), and
 * its commission, sales and net figures, on a background colour chosen by active state. Six button
 * ids are paired with their handlers in actions, and every bind sets a listener on each button
 * that passes that row's sub-user.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Sub-user rows with their figures and six action buttons, wired in the order the handlers are given. */
class AdminSubUserAdapter(
    private val list: List<AdminSubUser>,
    onEdit: (AdminSubUser) -> Unit,
    onDelete: (AdminSubUser) -> Unit,
    onAddNumbers: (AdminSubUser) -> Unit,
    onClipboard: (AdminSubUser) -> Unit,
    onNumbers: (AdminSubUser) -> Unit,
    onVouchers: (AdminSubUser) -> Unit
) : RecyclerView.Adapter<AdminSubUserAdapter.ViewHolder>() {

    /**
     * Pairing ids with handlers lets onBindViewHolder wire all six buttons in one loop; the row
     * layout must contain every one of these ids.
     */
    private val actions = listOf(
        R.id.btnEdit to onEdit, R.id.btnDelete to onDelete, R.id.btnAddNumbers to onAddNumbers,
        R.id.btnClipboard to onClipboard, R.id.btnNumbers to onNumbers, R.id.btnVouchers to onVouchers
    )

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDisplayId: TextView = view.findViewById(R.id.tvDisplayId)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvFigures: TextView = view.findViewById(R.id.tvFigures)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_admin_sub_user, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subUser = list[position]
        holder.tvDisplayId.text = subUser.displayId.toString()
        holder.tvName.text = if (subUser.isActive) subUser.username else "${subUser.username} (inactive)"
        // toInt truncates toward zero, so 12.9 shows as 12 and -3.7 as -3.
        holder.tvFigures.text = "Commission ${subUser.commissionRate}%: ${subUser.commissionAmount.toInt()}" +
                "   Sales: ${subUser.totalSales.toInt()}   Net: ${subUser.netAmount.toInt()}"
        holder.itemView.setBackgroundResource(if (subUser.isActive) R.color.row_active else R.color.row_inactive)
        // Listeners are replaced on every bind, so a recycled view always calls back with the
        // sub-user now bound to it.
        for ((id, action) in actions) {
            holder.itemView.findViewById<Button>(id).setOnClickListener { action(subUser) }
        }
    }
}
