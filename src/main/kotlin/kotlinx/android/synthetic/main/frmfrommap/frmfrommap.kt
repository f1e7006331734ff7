// Stand-in for what kotlin-android-extensions generated for res/layout/frmfrommap.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.frmfrommap

import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget
import lime.taxi.key.lib.ngui.widgets.ButtonOvalAccent

/**
 * Fragment extension properties for the frmfrommap layout's views, among them custom widgets, a
 * RecyclerView and a FloatingActionButton. Each read calls view!! and findViewById afresh, so code
 * touching the same view often repeats the tree walk, and a read before the view exists or after
 * it is destroyed throws NullPointerException.
 */
val Fragment.addressInfoWidget: AddressInfoFrmFromMapWidget get() = view!!.findViewById<AddressInfoFrmFromMapWidget>(R.id.addressInfoWidget)!!
val Fragment.centerMarker: ImageView get() = view!!.findViewById<ImageView>(R.id.centerMarker)!!
val Fragment.rvAddressToTips: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rvAddressToTips)!!
/**
 * Typed as ButtonOvalAccent, so a read throws ClassCastException if the layout puts another view
 * class under this id.
 */
val Fragment.btnSearchTo: ButtonOvalAccent get() = view!!.findViewById<ButtonOvalAccent>(R.id.btnSearchTo)!!
val Fragment.fbCurrentLocation: FloatingActionButton get() = view!!.findViewById<FloatingActionButton>(R.id.fbCurrentLocation)!!
val Fragment.btnWithOutTo: Button get() = view!!.findViewById<Button>(R.id.btnWithOutTo)!!
val Fragment.btnImHere: Button get() = view!!.findViewById<Button>(R.id.btnImHere)!!
val Fragment.llBottomWithTips: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBottomWithTips)!!
val Fragment.llBottomPanel: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBottomPanel)!!
