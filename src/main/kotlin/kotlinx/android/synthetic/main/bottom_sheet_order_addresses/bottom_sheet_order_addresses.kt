// Stand-in for what kotlin-android-extensions generated for res/layout/bottom_sheet_order_addresses.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.bottom_sheet_order_addresses

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.LinearLayout
import lime.taxi.key.id52.R

/**
 * Reading before the fragment has a view, or after it is destroyed, throws at view!!. Each read
 * looks the id up anew.
 */
val Fragment.btnAdd: Button get() = view!!.findViewById<Button>(R.id.btnAdd)!!
val Fragment.llAddresses: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llAddresses)!!
