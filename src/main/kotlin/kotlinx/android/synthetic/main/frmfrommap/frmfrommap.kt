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

// the layout holds a lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget (a LinearLayout); typed by its superclass until that class is in the build
val Fragment.addressInfoWidget: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.addressInfoWidget)!!
val Fragment.centerMarker: ImageView get() = view!!.findViewById<ImageView>(R.id.centerMarker)!!
val Fragment.rvAddressToTips: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rvAddressToTips)!!
// the layout holds a lime.taxi.key.lib.ngui.widgets.ButtonOvalAccent (a LinearLayout); typed by its superclass until that class is in the build
val Fragment.btnSearchTo: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.btnSearchTo)!!
val Fragment.fbCurrentLocation: FloatingActionButton get() = view!!.findViewById<FloatingActionButton>(R.id.fbCurrentLocation)!!
val Fragment.btnWithOutTo: Button get() = view!!.findViewById<Button>(R.id.btnWithOutTo)!!
val Fragment.btnImHere: Button get() = view!!.findViewById<Button>(R.id.btnImHere)!!
val Fragment.llBottomWithTips: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBottomWithTips)!!
val Fragment.llBottomPanel: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBottomPanel)!!
