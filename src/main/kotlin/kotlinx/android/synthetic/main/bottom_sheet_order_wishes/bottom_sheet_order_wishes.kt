// Stand-in for what kotlin-android-extensions generated for res/layout/bottom_sheet_order_wishes.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.bottom_sheet_order_wishes

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.LinearLayout
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ListItemWidget

/**
 * Fragment extension properties that find the order-wishes bottom sheet's views by id. Each read
 * calls findViewById again, with no caching, and throws NullPointerException when the fragment has
 * no view yet or the id is missing.
 */
val Fragment.liTime: ListItemWidget get() = view!!.findViewById<ListItemWidget>(R.id.liTime)!!
val Fragment.liOrderComment: ListItemWidget get() = view!!.findViewById<ListItemWidget>(R.id.liOrderComment)!!
val Fragment.btnOK: Button get() = view!!.findViewById<Button>(R.id.btnOK)!!
val Fragment.lvFeatures: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.lvFeatures)!!
