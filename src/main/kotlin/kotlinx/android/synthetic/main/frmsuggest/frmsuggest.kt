// Stand-in for what kotlin-android-extensions generated for res/layout/frmsuggest.xml
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.frmsuggest

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.widgets.ButtonWithImageOval

/**
 * Fragment extension properties for the frmsuggest layout's list, search fields, address texts,
 * buttons and progress bar. Each getter looks the view up on every read and throws
 * NullPointerException when the fragment has no view or the id is missing.
 */
val Fragment.rvAddresses: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rvAddresses)!!
val Fragment.ivChevron: ImageView get() = view!!.findViewById<ImageView>(R.id.ivChevron)!!
/**
 * Typed as the support library's SearchView, so the layout must use that class; the platform
 * SearchView would fail the cast on read.
 */
val Fragment.edtSearchFrom: SearchView get() = view!!.findViewById<SearchView>(R.id.edtSearchFrom)!!
val Fragment.edtSearchTo: SearchView get() = view!!.findViewById<SearchView>(R.id.edtSearchTo)!!
val Fragment.tvPlaceAddressFrom: TextView get() = view!!.findViewById<TextView>(R.id.tvPlaceAddressFrom)!!
val Fragment.tvPlaceAddressTo: TextView get() = view!!.findViewById<TextView>(R.id.tvPlaceAddressTo)!!
val Fragment.btnChooseOnMap: ButtonWithImageOval get() = view!!.findViewById<ButtonWithImageOval>(R.id.btnChooseOnMap)!!
val Fragment.btnShowFavorite: ButtonWithImageOval get() = view!!.findViewById<ButtonWithImageOval>(R.id.btnShowFavorite)!!
val Fragment.progressBar: ProgressBar get() = view!!.findViewById<ProgressBar>(R.id.progressBar)!!
