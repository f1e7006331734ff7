// Stand-in for what kotlin-android-extensions generated for res/layout/rb_payment.xml (the ".view" form)
@file:Suppress("ObjectPropertyName", "unused")
package kotlinx.android.synthetic.main.rb_payment.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import lime.taxi.key.id52.R

/**
 * Extension properties on View that find a payment row's radio button, image, two text lines and
 * content layout by id within the receiver's subtree. Nothing is cached; every read searches
 * again, and an absent id throws NullPointerException.
 */
val View.radioButton: RadioButton get() = findViewById<RadioButton>(R.id.radioButton)!!
val View.ivImage: ImageView get() = findViewById<ImageView>(R.id.ivImage)!!
val View.tvFirstLine: TextView get() = findViewById<TextView>(R.id.tvFirstLine)!!
val View.tvSecondLine: TextView get() = findViewById<TextView>(R.id.tvSecondLine)!!
val View.content: LinearLayout get() = findViewById<LinearLayout>(R.id.content)!!
