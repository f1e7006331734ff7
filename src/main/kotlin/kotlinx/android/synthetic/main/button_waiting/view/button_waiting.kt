// Stand-in for what kotlin-android-extensions generated for res/layout/button_waiting.xml (the ".view" form)
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.button_waiting.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import lime.taxi.key.id52.R

/**
 * Same lookups, by the same ids, as the small waiting button's file, so either import gives the
 * same views; absent ids throw NullPointerException.
 */
val View.btnOk: Button get() = findViewById<Button>(R.id.btnOk)!!
val View.waitOverlay: ProgressBar get() = findViewById<ProgressBar>(R.id.waitOverlay)!!
