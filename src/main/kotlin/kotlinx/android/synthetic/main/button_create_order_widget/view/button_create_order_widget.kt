// Stand-in for what kotlin-android-extensions generated for res/layout/button_create_order_widget.xml (the ".view" form)
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.button_create_order_widget.view

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import lime.taxi.key.id52.R

/**
 * Extension properties on any View that look up the create-order button's parts by id inside that
 * view's own subtree, so the receiver must be the inflated widget or one of its ancestors. Each
 * read searches again and throws NullPointerException when nothing with that id is found.
 */
val View.chooseAutoContainer: FrameLayout get() = findViewById<FrameLayout>(R.id.chooseAutoContainer)!!
val View.btnCreateOrder: Button get() = findViewById<Button>(R.id.btnCreateOrder)!!
val View.btnChooseAuto: ImageView get() = findViewById<ImageView>(R.id.btnChooseAuto)!!
val View.nearestAutosCount: TextView get() = findViewById<TextView>(R.id.nearestAutosCount)!!
val View.waitCreateOrder: ProgressBar get() = findViewById<ProgressBar>(R.id.waitCreateOrder)!!
val View.waitChooseAuto: ProgressBar get() = findViewById<ProgressBar>(R.id.waitChooseAuto)!!
