// Stand-in for what kotlin-android-extensions generated for res/layout/frmchoosepayment_bottom.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.frmchoosepayment_bottom

import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.widgets.ButtonWithImageOval

/**
 * Fragment extension properties that reach the payment-choice sheet's buttons, scroll container,
 * layouts and radio groups by id. Every read needs the fragment's view to exist, so they work only
 * between onCreateView and onDestroyView; each walks the tree anew and throws NullPointerException
 * for a missing id. The name and id of btnOK match btnOK in the order-wishes file, so one file
 * cannot import both by name.
 */
val Fragment.btnOK: Button get() = view!!.findViewById<Button>(R.id.btnOK)!!
val Fragment.btnAddCard: ButtonWithImageOval get() = view!!.findViewById<ButtonWithImageOval>(R.id.btnAddCard)!!
val Fragment.btnInviteFriend: ButtonWithImageOval get() = view!!.findViewById<ButtonWithImageOval>(R.id.btnInviteFriend)!!
val Fragment.btnRegisterPromo: ButtonWithImageOval get() = view!!.findViewById<ButtonWithImageOval>(R.id.btnRegisterPromo)!!
val Fragment.svContainer: NestedScrollView get() = view!!.findViewById<NestedScrollView>(R.id.svContainer)!!
val Fragment.bottom_sheet: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.bottom_sheet)!!
val Fragment.rgPaymentVariant: RadioGroup get() = view!!.findViewById<RadioGroup>(R.id.rgPaymentVariant)!!
val Fragment.rgCoupons: RadioGroup get() = view!!.findViewById<RadioGroup>(R.id.rgCoupons)!!
val Fragment.llDividerBeforCard: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llDividerBeforCard)!!
val Fragment.llBonusRef: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBonusRef)!!
