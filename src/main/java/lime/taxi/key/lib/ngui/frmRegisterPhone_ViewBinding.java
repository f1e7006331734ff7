/*
 * Connects frmRegisterPhone to its view. It stores the phone field and country spinner into the
 * fragment, sends spinner selections by position to onCountryClick and OK clicks to phoneEntered,
 * and unbind clears all of this once.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmRegisterPhone_ViewBinding implements Unbinder {
    private frmRegisterPhone target;

    private View viewOk;
    private View viewCountry;

    public frmRegisterPhone_ViewBinding(final frmRegisterPhone target, View source) {
        this.target = target;

        View view;
        target.edPhone = Utils.findRequiredViewAsType(source, R.id.edPhone, "field 'edPhone'", EditText.class);
        // One lookup serves as both the spinner field and the source of selection events. castView
        // checks that the view is a Spinner.
        view = Utils.findRequiredView(source, R.id.spCountry, "field 'spCountry' and method 'onCountryClick'");
        target.spCountry = Utils.castView(view, R.id.spCountry, "field 'spCountry'", Spinner.class);
        viewCountry = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
                // Only the position is passed on, and clearing the selection calls nothing.
                target.onCountryClick(p2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p0) {
            }
        });
        view = Utils.findRequiredView(source, R.id.btnOK, "method 'phoneEntered'");
        viewOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.phoneEntered();
            }
        });
    }

    @Override
    public void unbind() {
        frmRegisterPhone target = this.target;
        // A second unbind finds the target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears the fields and both listeners, which capture the fragment, so none of them keeps
        // it reachable.
        target.edPhone = null;
        target.spCountry = null;

        ((AdapterView<?>) viewCountry).setOnItemSelectedListener(null);
        viewCountry = null;
        viewOk.setOnClickListener(null);
        viewOk = null;
    }
}
