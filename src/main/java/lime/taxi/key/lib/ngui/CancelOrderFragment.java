/*
 * Shows why an order was canceled, with the reason text taken from the app state's order info.
 * Both the OK button and the Back key call createOrder(false), so leaving this screen always moves
 * on to a new order.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lime.taxi.key.id52.R;

public class CancelOrderFragment extends BaseFragment {

    TextView reasonView, commentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frmcancelorder, container, false);

        reasonView = (TextView)view.findViewById(R.id.tvReason);
        commentView = (TextView)view.findViewById(R.id.tvComment);
        // INVISIBLE hides the comment but keeps its space in the layout, unlike GONE.
        commentView.setVisibility(View.INVISIBLE);
        reasonView.setText(getServiceLocator().getAppState().getOrderInfo().getCancel_reason());

        Button btnOK = (Button)view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same action as the Back key in isBackHandled, so both exits behave identically.
                getServiceLocator().getAppState().createOrder(false);
            }
        });

        return view;
    }

    /**
     * Always consumes Back. It closes the cancel info (a new order begins) instead of popping the fragment.
     */
    @Override
    public boolean isBackHandled() {
        getServiceLocator().getAppState().createOrder(false);
        return true;
    }
}
