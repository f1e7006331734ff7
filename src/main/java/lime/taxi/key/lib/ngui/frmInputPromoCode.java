/*
 * Activity where the user types a promo code and sends it to the server. On first creation, any
 * pending code held in the settings is taken, cleared and prefilled. Both the OK button and the
 * keyboard's Go action lead to submitPromoCode, which checks the text and starts a
 * StringRequestTask in the background. When onTaskDone is handed that task, it passes the task's
 * requestResult to showPromoResult, which either reports success and closes the screen or shows an
 * error and leaves the screen open.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.DialogHelper;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.StringRequestTask;
import lime.taxi.taxiclient.webAPIv2.BonusInfoRef;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class frmInputPromoCode extends BaseActivity {

    @BindView(R.id.edPromoCode)
    EditText edPromoCode;
    @BindView(R.id.layPromoCode)
    TextInputLayout layPromoCode;
    @BindView(R.id.btnOK)
    Button btnOK;
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.tvRegisterPromoCodeInfo)
    TextView tvRegisterPromoCodeInfo;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    /**
     * Session singleton, used here only to read the current config for the bonus texts.
     */
    Session app = Session.getInstance();

    @Override
    protected void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
        setContentView(R.layout.frminputpromocode);
        ButterKnife.bind(this, this);

        // The keyboard shows a Go key, and the listener below treats Go the same as pressing OK;
        // it returns false for any other action so the system handles it as usual.
        edPromoCode.setImeOptions(EditorInfo.IME_ACTION_GO);
        edPromoCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitPromoCode();
                return true;
            }
            return false;
        });

        // Only on first creation: the pending code is read once and cleared, so a recreated screen
        // does not prefill it again.
        if (savedinstancestate == null) {
            String promoCode = getService().getSettings().getPromoCode();
            getService().getSettings().setPromoCode(null);
            if (!TextUtils.isEmpty(promoCode)) {
                edPromoCode.setText(promoCode.toUpperCase());
                // Puts the cursor after the prefilled code so the user can keep typing.
                edPromoCode.setSelection(edPromoCode.length());
            }
        }

        btnOK.setOnClickListener(v -> submitPromoCode());

        btnCancel.setOnClickListener(v -> finish());

        // Without bonus info, both texts keep whatever the layout gives them; otherwise the server
        // strings are rendered as HTML.
        BonusInfoRef bonusInfoRef = app.getSettings().getCurrentConfig().getBonusInfoRef();
        if (bonusInfoRef != null) {
            tvRegisterPromoCodeInfo.setText(Html.fromHtml(bonusInfoRef.getRefBonusFriendInfo()));
            tvTitle.setText(Html.fromHtml(bonusInfoRef.getRefBonusInviteInfoSubj()));
        }
    }

    private void submitPromoCode() {
        // The stored promo code is cleared and saved before validation, so even a rejected attempt
        // drops it.
        getService().getSettings().setPromoCode(null);
        getService().getSettings().savePromoSettings();
        String code = edPromoCode.getText().toString();
        // Checks the trimmed length: "  ab " trims to "ab" (2 characters) and is rejected with an
        // inline error, while "abc" passes.
        if (code == null || code.trim().length() < 3) {
            layPromoCode.setError(getString(R.string.frminputpromocode_incorrectpromocode));
            return;
        }
        // Clears an error left by an earlier failed attempt.
        layPromoCode.setError(null);
        hideKeyboard(edPromoCode);
        // The code is sent trimmed and upper-cased, so " abc1 " goes out as "ABC1".
        code = code.trim().toUpperCase();
        runInBackground(new StringRequestTask(code));
    }

    @Override
    public void onTaskDone(int taskCode, Runnable pTask) {
        // Other background tasks are ignored here; only a StringRequestTask carries a promo
        // result.
        if(pTask instanceof StringRequestTask) {
            StringRequestTask task = (StringRequestTask)pTask;
            showPromoResult(task.requestResult);
        }
    }

    /**
     * On success a dialog is shown and pressing OK closes the screen. On failure the server's
     * message (or, with no answer, the common error) is shown and the screen stays open for another try.
     */
    void showPromoResult(ParamRespSucces result) {
        if(result == null) {
            DialogHelper.showMessage(this, getString(R.string.app_error_common));
        }
        else if(result.isSuccess()) {
            String message = result.getMsg();
            // An empty server message on success falls back to a local success text.
            if(TextUtils.isEmpty(message)) {
                message = this.getString(R.string.frminputpromocode_registeredsuccessful);
            }
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.frminputpromocode_registeredsucessful_title))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dlg, id) -> {
                            dlg.dismiss();
                            // Closing the screen happens only when the user confirms the success
                            // dialog.
                            frmInputPromoCode.this.finish();
                    })
                    .show();
        }
        else {
            DialogHelper.showMessage(this, result.getMsg());
        }
    }

}
