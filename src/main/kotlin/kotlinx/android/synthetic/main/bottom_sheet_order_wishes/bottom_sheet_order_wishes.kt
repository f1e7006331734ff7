// Stand-in for what kotlin-android-extensions generated for res/layout/bottom_sheet_order_wishes.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.bottom_sheet_order_wishes

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.LinearLayout
import lime.taxi.key.id52.R

// the layout holds a lime.taxi.key.lib.ngui.ListItemWidget (a LinearLayout); typed by its superclass until that class is in the build
val Fragment.liTime: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.liTime)!!
// the layout holds a lime.taxi.key.lib.ngui.ListItemWidget (a LinearLayout); typed by its superclass until that class is in the build
val Fragment.liOrderComment: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.liOrderComment)!!
val Fragment.btnOK: Button get() = view!!.findViewById<Button>(R.id.btnOK)!!
val Fragment.lvFeatures: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.lvFeatures)!!
