// Stand-in for what kotlin-android-extensions generated for res/layout/auto_number_widget.xml (the ".view" form)
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.auto_number_widget.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R

/**
 * Each read searches this view and its descendants for the id again; the !! throws
 * NullPointerException when no such child exists.
 */
val View.numberHint: TextView get() = findViewById<TextView>(R.id.numberHint)!!
val View.plateText: TextView get() = findViewById<TextView>(R.id.plateText)!!
val View.plateContainer: LinearLayout get() = findViewById<LinearLayout>(R.id.plateContainer)!!
