/*
 * Shows at most five recent addresses as tappable cards, and tapping a card hands that address to
 * the callback given to the constructor. setAddresses reorders the incoming list against the
 * current pickup point, keeps at most five, and redraws the whole list. refreshAddresses repeats
 * that ordering on the addresses already kept. The pickup point is read from the session's
 * composing order on each access, so the ordering follows whatever pickup is current when sorting
 * runs.
 */
package lime.taxi.key.lib.ngui.address.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView

import java.util.ArrayList

import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounce
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.PointDistance

class LastAddressToTipsListAdapter(private val setAddressToAndShowMainForm: (Address) -> Unit) : RecyclerView.Adapter<LastAddressToTipsListAdapter.AddressHolder>() {
    /**
     * Threshold in meters: an address strictly closer than this to the pickup point counts as
     * nearby; for example, 250 counts but 300 does not.
     */
    private val nearbyDistance = 300
    private val orderData: ComposingOrderData
        get() = Session.getInstance().appState.COMPOSINGORDER.composingOrderData

    // Addresses close to the pickup point are moved to the end; at most five are kept.
    private fun sortAddresses(list: List<Address>): List<Address> {
        val nearbyAddrs = ArrayList<Address>()
        val remoteAddrs = ArrayList<Address>()
        for (item in list) {
            // An address without a point, or any address when the pickup has no point, falls into
            // the remote group and keeps its place near the front.
            val pointFrom = this.orderData.addressFrom.toPoint()
            val point = item.toPoint()
            if (pointFrom != null && point != null && with(PointDistance) { point.pointDistanceInMeters(pointFrom) } < this.nearbyDistance) {
                nearbyAddrs.add(item)
            } else {
                remoteAddrs.add(item)
            }
        }
        // Each group keeps its input order, so with input A(near), B, C the result is B, C, A.
        remoteAddrs.addAll(nearbyAddrs)
        val length = remoteAddrs.size
        // The cut happens after nearby addresses are moved back, so from seven inputs with two
        // nearby, five remote addresses survive and both nearby ones are dropped.
        return remoteAddrs.subList(0, if (length > 5) {
            5
        } else {
            length
        })
    }

    private var addresses: List<Address> = ArrayList()

    fun setAddresses(addrs: List<Address>) {
        this.addresses = this.sortAddresses(addrs)
        this.notifyDataSetChanged()
    }

    fun refreshAddresses() {
        // This works only on the already trimmed list, so addresses dropped by an earlier cut
        // never come back.
        this.setAddresses(this.sortAddresses(this.addresses))
    }

    fun getItem(position: Int): Address {
        return this.addresses[position]
    }

    override fun getItemCount(): Int {
        return this.addresses.size
    }

    override fun onBindViewHolder(holder: AddressHolder, position: Int) {
        holder.bind(this.getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LastAddressToTipsListAdapter.AddressHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.address_tips_layout, parent, false)
        return AddressHolder(itemView)
    }

    inner class AddressHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val firstLine: TextView
        private val addressCard: CardView

        fun bind(address: Address) {
            // Holders are reused for other rows, so the listener is set again on every bind to
            // capture the address now shown.
            this.addressCard.setOnClickListener(OnClickListenerDebounce {
                this@LastAddressToTipsListAdapter.setAddressToAndShowMainForm(address)
            })
            this.firstLine.setText(address.toAddressItem().subtitle)
        }

        init {
            this.firstLine = itemView.findViewById(R.id.tvFirstLine) as TextView
            this.addressCard = itemView.findViewById(R.id.llAddress) as CardView
        }
    }

}
