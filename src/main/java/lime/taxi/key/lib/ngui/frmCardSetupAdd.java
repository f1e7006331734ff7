/*
 * Collects a bank card number, expiry and CVV, formats and checks them while the user types, and
 * registers the card through a background task. Each field has its own TextWatcher that inserts
 * separators, trims extra characters and colours the text as valid or invalid. The card and expiry
 * watchers also move focus to the next field once their value passes. The add button repeats the
 * static checks and only then calls submitCard, which starts a RegisterCardTask carrying the
 * registerCard response given to newInstance. When that task ends, onTaskFinished shows a result
 * message and leaves the screen in every branch.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.service.task.RegisterCardTask;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;

public class frmCardSetupAdd extends ScreenFragment {


    @BindView(R.id.edCardNum)
    EditText edCardNum;
    @BindView(R.id.edExpDate)
    EditText edExpDate;
    @BindView(R.id.edCVV)
    EditText edCVV;
    @BindView(R.id.btnAdd)
    Button btnAdd;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.llBack)
    LinearLayout llBack;
    /**
     * Turns the finished task's registerResult into a success flag, an optional message and the
     * parsed response that onTaskFinished reads.
     */
    private RegisterCardResultParser registrar = new RegisterCardResultParser();

    /**
     * Set only through newInstance and passed unchanged to every RegisterCardTask this screen
     * starts.
     */
    public ParamRespRegisterCard registerCard;

    public static frmCardSetupAdd newInstance(ParamRespRegisterCard registerCard) {
        frmCardSetupAdd f = new frmCardSetupAdd();
        f.registerCard = registerCard;
        return f;
    }

    @Override
    public View createView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frmcardadd, container, false);
        ButterKnife.bind(this, view);

        // Setting text from inside a watcher calls the same watcher again, so each rule must
        // settle after one rewrite; for example a card field trimmed from 23 to 22 characters is
        // not a multiple of 5 and is left alone on the second pass.
        edCardNum.addTextChangedListener(new CardNumberWatcher(edCardNum));
        edExpDate.addTextChangedListener(new ExpiryWatcher(edExpDate));
        edCVV.addTextChangedListener(new CvvWatcher(edCVV));
        // Makes the window resize when the keyboard opens, so the fields and the add button are
        // not hidden under it.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tvTitle.setText(getTitle());
        llBack.setOnClickListener(v -> popBackStack());

        return view;
    }

    public String getTitle() {
        return getStringRes(R.string.frmcardsetupadd_title);
    }

    @Override
    public void onPause() {
        // Hides the keyboard opened for these fields before the fragment pauses, so it does not
        // stay over the next screen.
        hideKeyboard(edCardNum);
        super.onPause();
    }

    @OnClick(R.id.btnAdd)
    void onBtnAddClick() {
        // Only the focused view can supply the window token needed to close the keyboard, so
        // nothing is hidden when no view has focus.
        View focus = getHostActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Spaces are stripped before the Luhn check because CardNumberWatcher inserts them for
        // display, while expiry and CVV are checked as typed. Any failure shows one shared message
        // and nothing is sent.
        if (!isValidCardNumber(edCardNum.getText().toString().replace(" ", "")) ||
                !isValidExpiry(edExpDate.getText().toString()) ||
                !isValidCvv(edCVV.getText().toString())) {
            SnackbarHelper.showResId(getRootView(), R.string.frmcardadd_notcorrect);
            return;
        }

        // Reached only after isValidExpiry accepted the expiry, which guarantees the two
        // slash-separated parts that submitCard splits and parses.
        submitCard();
    }


    private void submitCard() {
        String expiryDate = edExpDate.getText().toString();
        // For "05/25" the tokens are "05" and "25"; the month is sent as typed and the year
        // becomes 25 + 2000 = "2025".
        String[] tokens = expiryDate.split("/");
        int intYear = Integer.parseInt(tokens[1]);
        String expYear = Integer.toString(intYear + 2000);
        runTask(new RegisterCardTask(registerCard,
                edCardNum.getText().toString().replace(" ", ""),
                tokens[0],
                expYear,
                edCVV.getText().toString()));
    }

    @Override
    protected void onTaskFinished(int taskId, Runnable task) {
        if (task instanceof RegisterCardTask) {
            RegisterCardTask t = (RegisterCardTask) task;
            RegisterCardResultParser.ParseResult res = registrar.parse(t.registerResult);
            // On success the server message is preferred and the string resource is the fallback.
            // If card info came back, this screen is popped first and RegisterCardFragment is then
            // shown for that info; otherwise the screen is just popped.
            if (res.success) {
                String msg = res.message == null ?
                        getHostActivity().getResources().getString(R.string.card_register_success) : res.message;
                SnackbarHelper.showText(getRootView(), msg);
                if (res.response.regCardInfo != null) {
                    popBackStack();
                    RegisterCardFragment.showFor(this, res.response.regCardInfo);
                } else
                    popBackStack();
            } else {
                // A null response gets the general app error and a present one gets the card
                // registration error; the screen is popped in both cases.
                if (res.response == null) {
                    SnackbarHelper.showErrorResId(getRootView(), R.string.app_error_common);
                } else {
                    SnackbarHelper.showErrorResId(getRootView(), R.string.card_register_error);
                }
                popBackStack();
            }
        }
        // The base handler still runs for every task, including tasks that are not
        // RegisterCardTask.
        super.onTaskFinished(taskId, task);
    }

    /**
     * Formats the expiry field as MM/YY with at most five characters and colours it by
     * isValidExpiry.
     */
    public class ExpiryWatcher implements TextWatcher {
        private EditText editText;

        private Boolean isDeleting = false;

        public ExpiryWatcher(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * A change with before above zero replaced existing characters, so isDeleting is true;
         * afterTextChanged reads this flag to choose between adding and removing a separator.
         */
        public void onTextChanged(CharSequence charSequence, int i, int before, int i3) {
            if (before == 0)
                this.isDeleting = false;
            else
                this.isDeleting = true;
        }

        public void afterTextChanged(Editable editable) {
            String entered = editable.toString();
            int length = entered.length();

            StringBuilder sb = new StringBuilder();
            sb.append(entered);

            // At three characters a slash goes in before the last one, so typing "123" gives
            // "12/3". If the user deleted down to three characters, as in "12/", the trailing
            // character is dropped instead, leaving "12". The cursor is moved to the end after
            // each rewrite.
            if (length > 0 && length == 3) {//adding slash after mm
                if (isDeleting) {
                    sb.deleteCharAt(sb.length() - 1);
                } else {
                    sb.insert(sb.length() - 1, "/");
                }
                editText.setText(sb);
                editText.setSelection(editText.getText().length());
            }

            if (sb.length() > 5) {//trim overflow rear characters
                sb.deleteCharAt(sb.length() - 1);
                editText.setText(sb);
                editText.setSelection(editText.getText().length());
            }

            // Once five characters form a valid date such as "05/25", focus moves on to the CVV
            // field; any other content is shown in the error colour.
            if (isValidExpiry(entered) && (entered.length() == 5)) {
                edCVV.requestFocus();
                editText.setTextColor(getFragmentResources().getColor(R.color.theme_text_primary));
            } else
                editText.setTextColor(getFragmentResources().getColor(R.color.theme_text_color_error));
        }
    }

    /**
     * Keeps the CVV field to at most three characters and colours it by isValidCvv.
     */
    public class CvvWatcher implements TextWatcher {
        private EditText editText;

        private Boolean isDeleting = false;

        public CvvWatcher(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int before, int i3) {
            if (before == 0)
                this.isDeleting = false;
            else
                this.isDeleting = true;
        }

        public void afterTextChanged(Editable editable) {
            String entered = editable.toString();
            int l = entered.length();
            StringBuilder sb = new StringBuilder();
            sb.append(entered);

            if (sb.length() > 3) {//trim overflow rear characters
                sb.deleteCharAt(sb.length() - 1);
                editText.setText(sb);
                editText.setSelection(editText.getText().length());
            }
            // This check reads the field itself rather than the earlier copy, so it sees the text
            // after any trim.
            if (isValidCvv(editText.getText().toString()))
                editText.setTextColor(getFragmentResources().getColor(R.color.theme_text_primary));
            else
                editText.setTextColor(getFragmentResources().getColor(R.color.theme_text_color_error));


        }
    }

    /**
     * Only the length is checked, so any three characters pass; a null argument throws inside the
     * try and yields false.
     */
    public static boolean isValidCvv(String cvv) {
        try {
            if (cvv.length() == 3)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Accepts "MM/YY" where the month parses to at most 12 and the year lies from 18 to 34
     * inclusive, so "13/25" fails on the month and "05/40" on the year. Input without a slash, or
     * with non-numeric parts, throws and yields false.
     */
    public static boolean isValidExpiry(String expiry) {
        try {
            String[] tokens = expiry.split("/");
            if (Integer.parseInt(tokens[0]) <= 12) {
                if (Integer.parseInt(tokens[1]) >= 18 && Integer.parseInt(tokens[1]) <= 34)
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Walks pairs of digits from the right: the right-hand digit counts once, and the one to its
     * left is doubled, with a two-digit product reduced to the sum of its digits. A leftover first
     * digit in an odd-length number is added once. For "59" the 5 doubles to 10, becomes 1 + 0 =
     * 1, and 1 + 9 = 10 is divisible by 10, so it passes. Any non-digit makes Integer.valueOf
     * throw, which is printed and yields false.
     */
    public static boolean isValidCardNumber(String cardNumber) {
        try {

            // The Luhn Algorithm.
            String cardNo = cardNumber;
            int sum = 0;

            // extract digits
            String[] digits = new String[cardNo.length()];
            for (int i = 0; i < cardNo.length(); i++) {
                digits[i] = "" + cardNo.charAt(i);
            }

            for (int i = digits.length - 1; i >= 0; i -= 2) {
                if (i > 0) {
                    int k = 2 * (Integer.valueOf(digits[i - 1]));
                    if (k > 9) {
                        String strK = k + "";
                        k = (Integer.valueOf(strK.substring(0, 1))) + (Integer
                                .valueOf(strK.substring(1)));
                    }
                    sum += k + (Integer.valueOf(digits[i]));
                } else {
                    sum += (Integer.valueOf(digits[0]));
                }
            }
            if (sum % 10 == 0) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Groups the card number in blocks of four separated by spaces and caps the field at 22
     * characters. The text is coloured as valid once the digits pass the Luhn check and number 16
     * or 18.
     */
    public class CardNumberWatcher implements TextWatcher {
        private EditText editText;
        private Boolean isDeleting = false;

        public CardNumberWatcher(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int before, int i3) {
            if (before == 0)
                this.isDeleting = false;
            else
                this.isDeleting = true;
        }

        public void afterTextChanged(Editable editable) {
            String entered = editable.toString();
            int length = entered.length();
            StringBuilder sb = new StringBuilder();
            sb.append(entered);
            // Every fifth character position holds a space, so typing "12345" becomes "1234 5".
            // Deleting "1234 5" back to "1234 " drops the trailing space and leaves "1234".
            if (length > 0 && length % 5 == 0) {//adding whitespace after every nth character
                if (isDeleting)
                    sb.deleteCharAt(sb.length() - 1);
                else
                    sb.insert(sb.length() - 1, " ");
                editText.setText(sb);
                //move cursor
                editText.setSelection(editText.getText().length());
            }

            if (sb.length() > 22) {//trim overflow rear characters
                sb.deleteCharAt(sb.length() - 1);
                editText.setText(sb);
                editText.setSelection(editText.getText().length());
            }

            String entered_without_whitespace = entered.replace(" ", "");
            if (isValidCardNumber(entered_without_whitespace) &&
                    ((entered_without_whitespace.length() == 16) || (entered_without_whitespace.length() == 18))) {
                // A complete valid number moves focus to the expiry field.
                edExpDate.requestFocus();
                editText.setTextColor(getFragmentResources().getColor(R.color.theme_text_primary));
            } else
                editText.setTextColor(getFragmentResources().getColor(R.color.theme_text_color_error));
        }
    }

}
