/*
 * Phone number entry step of registration. On creation it builds the country list from the
 * configured ISO codes that the phone number library supports. It then guesses the country from
 * the stored phone, then the SIM, then the locale, and prefills the field. A text watcher keeps
 * the field formatted and starting with the selected country's dial code. Changing the country
 * resets a number that does not belong to that country. OK or the keyboard's Go action validates
 * and normalizes the number and hands it to the host activity through PhoneListener.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.utils.PhoneFormatter;

// Введение телефона при регистрации
public class frmRegisterPhone extends BaseFragment {

    @BindView(R.id.edPhone)
    EditText edPhone;

    @BindView(R.id.spCountry)
    Spinner spCountry;

    // ####################################################################
    // Интерфейс обратного вызова, через который фрагмент передаёт нам результат
    public interface PhoneListener {
        void onPhoneEntered(String phone);
    }

    static class CountryItem{

        public CountryItem(String isoCode, String displayName, String dialCode){
            this.isoCode = isoCode;
            this.displayName = displayName;
            this.dialCode = dialCode;
        }

        public String isoCode;
        public String displayName;
        public String dialCode;
    }

    /**
     * Listener that ignores results. It is used while the fragment is detached, so a late OK press
     * or editor action reaches no host.
     */
    PhoneListener noopListener = new PhoneListener(){
        @Override
        public void onPhoneEntered(String phone){
        }
    };

    PhoneListener listener = noopListener;

    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private List<CountryItem> countries = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PhoneListener, or this cast throws ClassCastException
        // on attach.
        listener = (PhoneListener) context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = noopListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {

        View rootView;
        rootView = inflater.inflate(R.layout.frmregister_phone, container, false);
        ButterKnife.bind(this, rootView);

        edPhone.setImeOptions(EditorInfo.IME_ACTION_GO);
        edPhone.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO){
                    phoneEntered();
                    handled = true;
                }
                return handled;
            }
        });
        edPhone.addTextChangedListener(phoneWatcher);

        // Order matters here. Countries must be loaded before selectCountry searches them. The
        // country is selected before setText so the watcher checks the prefilled text against that
        // country's dial code.
        loadCountries();

        String clientMobile = getServiceLocator().getAuthFlow().getPhone();

        String isoCode = detectCountry(clientMobile);
        selectCountry(isoCode);
        edPhone.setText(clientMobile);

        return rootView;
    }

    /**
     * Keeps the config's order and matches codes case-sensitively against the library's supported
     * regions. A code listed twice in the config appears twice in the result.
     */
    private List<String> filterSupported(List<String> countryISOList){
        List<String>  result = new ArrayList<>();
        for (String available: countryISOList){
            for (String supported : phoneUtil.getSupportedRegions()) {
                if (available.equals(supported)){
                    result.add(available);
                }
            }
        }
        return result;
    }

    private void loadCountries(){
        countries.clear();
        for (String isoCode : filterSupported(getServiceLocator().getSettings().getCurrentConfig().getCountryISOList())){
            try{
                Locale lang = new Locale(Locale.getDefault().getLanguage(), isoCode);
                String displayName = lang.getDisplayCountry();
                // For example, isoCode RU gives dial code +7. Any code that throws here is left
                // out of the list.
                String dialCode = "+" + phoneUtil.getCountryCodeForRegion(isoCode);
                CountryItem item = new CountryItem(isoCode, displayName, dialCode);
                countries.add(item);
            }catch(Exception ex){
                // игнорируем здесь.
            }
        }

        // Sorts by display name with plain String comparison, which orders by character code, not
        // by locale rules.
        Collections.sort(countries, new Comparator<CountryItem>() {
            @Override
            public int compare(CountryItem lhs, CountryItem rhs) {
                return lhs.displayName.compareTo(rhs.displayName);
            }
        });

        // Что показывать: название страны и телефонный код
        BaseAdapter adapter = new BaseAdapter()
        {
            @Override
            public Object getItem(int position)
            {
                return itemAt(position);
            }

            @Override
            public int getCount()
            {
                return countries.size();
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            // ####################################################################
            /**
             * Вернуть страну по позиции
             */
            public CountryItem itemAt(int position)
            {
                return countries.get(position);
            }

            // ####################################################################
            // Получение View

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Reuses convertView when one is given. One one-line layout serves both the closed
                // spinner and its drop-down, showing the name followed by the dial code, such as
                // "(+7)".
                View view =  convertView;
                if (view==null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                }
                TextView country = (TextView) view.findViewById(android.R.id.text1);
                CountryItem item = itemAt(position);

                country.setText(String.format("%s (%s)", item.displayName, item.dialCode));
                return view;
            }

        };

        spCountry.setAdapter(adapter);
    }

    private String detectCountry(String clientMobile){
        // сначала по номеру, затем по SIM-карте, затем по локали
        String result = parseRegion(clientMobile);
        if (result == null){
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
                result = telephonyManager.getSimCountryIso();
            }
        }
        if (result == null){
            result = Locale.getDefault().getCountry();
        }

        // если в списке не нашли, то вернуть первый.
        List<String> supported = filterSupported(getServiceLocator().getSettings().getCurrentConfig().getCountryISOList());
        // The guess is upper-cased before matching. If it is not among the supported codes, the
        // first supported code is returned, which needs a non-empty list or get(0) throws.
        for (String iso: supported){
            if (result.toUpperCase().equals(iso)){
                return iso;
            }
        }
        return supported.get(0);
    }

    private String parseRegion(String mobilePhone){
        if (mobilePhone == null || mobilePhone.isEmpty()){
            return null;
        }
        try{
            // The device locale's country is the default region, so a number without a leading +
            // is read as local to that country. Unparseable input yields null.
            final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(mobilePhone, Locale.getDefault().getCountry());
            String result = phoneUtil.getRegionCodeForNumber(phoneNumber);
            return result;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void selectCountry(String iso2Letters){
        if (iso2Letters == null){
            return;
        }
        // Matching ignores case. When no country matches, the spinner keeps its current selection.
        for (int i = 0; i < countries.size(); i++){
            if (iso2Letters.equalsIgnoreCase(countries.get(i).isoCode)){
                spCountry.setSelection(i);
                return;
            }
        }
    }

    private TextWatcher phoneWatcher = new TextWatcher() {
        // Text as it was before the current edit. It is captured on every change so
        // afterTextChanged can undo an addition.
        private String previous = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previous = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            String fromString = s.toString();
            String toString = fromString;
            // не даём дописывать символы к уже корректному номеру
            if (fromString.length() > previous.length()) {
                if (PhoneFormatter.isValid(previous) && !PhoneFormatter.isValid(fromString)) {
                    toString = previous;
                }
            }

            String formattedPhone = PhoneFormatter.format(toString);
            CountryItem item = selectedCountry();

            // Formatted text that does not start with the selected dial code is replaced by the
            // dial code alone. With +7 selected, anything not starting with +7 becomes +7.
            if (item != null && !formattedPhone.startsWith(item.dialCode)) {
                formattedPhone = item.dialCode;
            }

            // Replacing the Editable fires this watcher again. On that second pass the texts are
            // equal, so nothing is replaced and the recursion stops.
            if (!TextUtils.equals(s, formattedPhone)) {
                s.replace(0, s.length(), formattedPhone);
            }
        }
    };

    private CountryItem selectedCountry(){
        // Null when the spinner has nothing selected, for example with an empty country list.
        return (CountryItem)spCountry.getSelectedItem();
    }

    private void syncPhoneToCountry(){
        String phone_raw = edPhone.getText().toString();
        String region = parseRegion(phone_raw);
        CountryItem item = selectedCountry();
        String isoCode = item.isoCode;
        // Keeps the number only when its parsed region exactly equals the selected code.
        // Otherwise, including unparseable text, the field is reset to the dial code with the
        // cursor at the end.
        if ((region!=null)&&(isoCode.equals(region))){
            return;
        }
        edPhone.setText(item.dialCode);
        edPhone.setSelection(edPhone.getText().length());
    }

    @OnItemSelected(R.id.spCountry)
    void onCountryClick(int position) {
        syncPhoneToCountry();
    }

    // ####################################################################
    // Нажатие на кнопку Ok
    @OnClick(R.id.btnOK)
    void phoneEntered() {
        // Проверка на корректность формата телефона
        try {
            String fromString = edPhone.getText().toString();
            // isValid and normalize may throw NumberParseException; this leads to the same error
            // dialog as an invalid number.
            if (PhoneFormatter.isValid(fromString)) {
                final String phone = PhoneFormatter.normalize(fromString);
                hideKeyboard(edPhone);
                listener.onPhoneEntered(phone);
                return;
            }
        } catch (NumberParseException e) {
            // Некорректный формат телефона
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_error_title)
                .setMessage(R.string.frmregister_phone_incorrectphonenumber)
                .setPositiveButton(R.string.app_ok, null)
                .show();
    }

    @Override
    public void onResume(){
        // The keyboard is shown 100 ms after resume, posted on the fragment's root view. onPause
        // hides it again.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(edPhone);
            }
        }, 100);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(edPhone);
    }
}
