/*
 * Shows the parent check-trip screen plus a status line that confirms the card payment with the
 * order's idx value. onCreateView builds the parent screen first, then binds again so this class's
 * two extra views can be filled.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import lime.taxi.key.id52.R;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;

public class frmCheckTripPaymentSuccess extends frmCheckTrip {

    @BindView(R.id.llPayStatus)    LinearLayout   llPayStatus;
    @BindView(R.id.tvPayStatus)    TextView       tvPayStatus;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        View v = super.onCreateView(inflater, container, b);
        ButterKnife.bind(this, v);
        
        // The order info must be set in the app state, because its idx is inserted into the
        // success text.
        final ParamRespOrderInfo oi = getServiceLocator().getAppState().getOrderInfo();

        llPayStatus.setVisibility(View.VISIBLE);
        tvPayStatus.setText(getString(R.string.frmchecktrippaymentsuccess_payedsuccess, oi.getIdx()));

        return v;
    }
}
