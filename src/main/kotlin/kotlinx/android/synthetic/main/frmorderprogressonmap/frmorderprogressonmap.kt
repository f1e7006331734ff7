// Stand-in for what kotlin-android-extensions generated for res/layout/frmorderprogressonmap.xml
// Inside frmOrderProgressOnMap and on its instances, the member "progressState: OrderProgressListener?" hides the
// view property of that name below (a member wins over an extension).
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.frmorderprogressonmap

import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R

/**
 * Fragment extension properties resolving the frmorderprogressonmap layout's views by id: layouts,
 * a scroll view, text views, images and a floating action button. They hold no state: each read
 * calls view!! then findViewById, so they work only while the fragment's view exists and throw
 * NullPointerException otherwise, or when an id is absent.
 */
val Fragment.llPaymentChange: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llPaymentChange)!!
val Fragment.llBlackout: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBlackout)!!
val Fragment.ivAlignMap: FloatingActionButton get() = view!!.findViewById<FloatingActionButton>(R.id.ivAlignMap)!!
val Fragment.llPeekSearch: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llPeekSearch)!!
val Fragment.llPeekAutoInfoCollapsed: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llPeekAutoInfoCollapsed)!!
val Fragment.llInfoSearchCollapsed: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llInfoSearchCollapsed)!!
/**
 * ivChevron is also declared for Fragment, with the same id, in the frmsuggest file, so a single
 * file cannot import both by name.
 */
val Fragment.ivChevron: ImageView get() = view!!.findViewById<ImageView>(R.id.ivChevron)!!
val Fragment.scrollView: NestedScrollView get() = view!!.findViewById<NestedScrollView>(R.id.scrollView)!!
val Fragment.btnTips: Button get() = view!!.findViewById<Button>(R.id.btnTips)!!
val Fragment.tvAutoInfo: TextView get() = view!!.findViewById<TextView>(R.id.tvAutoInfo)!!
val Fragment.tvPeekAutoInfo: TextView get() = view!!.findViewById<TextView>(R.id.tvPeekAutoInfo)!!
val Fragment.tvPeekAutoNumber: TextView get() = view!!.findViewById<TextView>(R.id.tvPeekAutoNumber)!!
val Fragment.llBottomFabContainer: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llBottomFabContainer)!!
val Fragment.llPeekAutoInfoFabContainer: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llPeekAutoInfoFabContainer)!!
val Fragment.currentIcon: ImageView get() = view!!.findViewById<ImageView>(R.id.currentIcon)!!
/**
 * On a receiver whose static type is Fragment this gives the ImageView; inside that fragment class
 * the view is reached by calling it on such a receiver.
 */
val Fragment.progressState: ImageView get() = view!!.findViewById<ImageView>(R.id.progressState)!!
val Fragment.ivAuto2: ImageView get() = view!!.findViewById<ImageView>(R.id.ivAuto2)!!
