/*
 * Shows an error screen whose title and message may be replaced by "title" and "message" intent
 * extras, with two buttons. Each button ends the activity with its own result code for the caller
 * to read.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import lime.taxi.key.id52.R

class frmErrorChooseCoupon : BaseActivity() {

    companion object

    @BindView(R.id.tvMessage)
    lateinit var tvMessage: TextView
    @BindView(R.id.tvTitle)
    lateinit var tvTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmerrorchoosecoupon)

        // Binding has to follow setContentView, because the bound views are looked up in the
        // layout that was just inflated.
        ButterKnife.bind(this, this)

        // Extras may be absent. A missing key or an empty string keeps the text from the layout.
        val intent = intent.extras
        if (intent != null) {
            if (intent.containsKey("title")) {
                val text = intent.getString("title")
                if (!TextUtils.isEmpty(text)) {
                    tvTitle.text = text
                }
            }

            if (intent.containsKey("message")) {
                val text = intent.getString("message")
                if (!TextUtils.isEmpty(text)) {
                    tvMessage.text = text
                }
            }
        }
    }

    @OnClick(R.id.btnOk)
    fun onBtnOkClick() {
        // Result 2 marks OK, and result 3 below marks Continue, so the caller can tell the two
        // apart.
        setResult(2)
        finish()
    }

    @OnClick(R.id.btnContinue)
    fun onBtnContinueClick() {
        setResult(3)
        finish()
    }
}
