// Stand-in for what kotlin-android-extensions generated for res/layout/bottom_sheet_order_option_item_fragment.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.bottom_sheet_order_option_item_fragment

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R

/**
 * Like every property below, this needs the fragment's view to exist, or view!! throws. It repeats
 * the id lookup on each access, and it throws when the layout lacks the id.
 */
val Fragment.ivCar: ImageView get() = view!!.findViewById<ImageView>(R.id.ivCar)!!
val Fragment.tvOptionName: TextView get() = view!!.findViewById<TextView>(R.id.tvOptionName)!!
val Fragment.tvCost: TextView get() = view!!.findViewById<TextView>(R.id.tvCost)!!
val Fragment.tvOldCost: TextView get() = view!!.findViewById<TextView>(R.id.tvOldCost)!!
val Fragment.tvAttention: TextView get() = view!!.findViewById<TextView>(R.id.tvAttention)!!
val Fragment.tvOptionDescr: TextView get() = view!!.findViewById<TextView>(R.id.tvOptionDescr)!!
val Fragment.tvTariffName: TextView get() = view!!.findViewById<TextView>(R.id.tvTariffName)!!
val Fragment.tvBonusAcc: TextView get() = view!!.findViewById<TextView>(R.id.tvBonusAcc)!!
val Fragment.ivCostInfo: ImageView get() = view!!.findViewById<ImageView>(R.id.ivCostInfo)!!
/**
 * No result is cached, so a method that uses the same widget several times can keep it in a local
 * value instead of searching the view each time.
 */
val Fragment.llCost: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llCost)!!
val Fragment.btnOk: Button get() = view!!.findViewById<Button>(R.id.btnOk)!!
