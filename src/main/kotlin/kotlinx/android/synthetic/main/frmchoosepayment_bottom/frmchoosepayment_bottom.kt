// Stand-in for what kotlin-android-extensions generated for res/layout/frmchoosepayment_bottom.xml
// The oval buttons are lime.taxi.key.lib.ngui.widgets.ButtonWithImageOval in the layout; they are typed by its
// superclass LinearLayout while ButtonWithImageOval is not yet in the build: type them ButtonWithImageOval when it is.
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.frmchoosepayment_bottom

import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import lime.taxi.key.id52.R

val Fragment.btnOK: Button get() = view!!.findViewById<Button>(R.id.btnOK)!!
val Fragment.btnAddCard: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.btnAddCard)!!
val Fragment.btnInviteFriend: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.btnInviteFriend)!!
val Fragment.btnRegisterPromo: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.btnRegisterPromo)!!
val Fragment.svContainer: NestedScrollView get() = view!!.findViewById<NestedScrollView>(R.id.svContainer)!!
val Fragment.bottom_sheet: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.bottom_sheet)!!
val Fragment.rgPaymentVariant: RadioGroup get() = view!!.findViewById<RadioGroup>(R.id.rgPaymentVariant)!!
val Fragment.rgCoupons: RadioGroup get() = view!!.findViewById<RadioGroup>(R.id.rgCoupons)!!
val Fragment.llDividerBeforCard: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llDividerBeforCard)!!
val Fragment.llBonusRef: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBonusRef)!!
