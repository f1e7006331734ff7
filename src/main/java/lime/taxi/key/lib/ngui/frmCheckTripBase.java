/*
 * Fills the trip summary shared by the check-trip screens: title, distance, duration, cost, and
 * either coupon or bonus lines. Subclasses call inflateView from their own onCreateView and then
 * add their own panels, and getTitle lets each subclass supply the heading. The order info must be
 * present in the app state, because the order is dereferenced without a check. A missing trip info
 * leaves the texts as the layout defines them.
 */
package lime.taxi.key.lib.ngui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.TripInfo;

public abstract class frmCheckTripBase extends ScreenFragment {
    @BindView(R.id.tvTitle)        TextView         tvTitle;
	@BindView(R.id.tvDistance)     TextView         tvDistance;
	@BindView(R.id.tvTime)         TextView         tvTime;
	@BindView(R.id.tvCostVal)      TextView         tvCostVal;
	@BindView(R.id.tvBonusPay)     TextView         tvBonusPay;
	@BindView(R.id.tvBonusAcc)     TextView         tvBonusAcc;
	@BindView(R.id.tvBonusStatus)  TextView         tvBonusStatus;

	@BindView(R.id.llBack)         LinearLayout 	llBack;

	@Override
	protected void loadCards() {}

    public View inflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
		View v = inflater.inflate(R.layout.frmchecktrip, container, false);
		
		ButterKnife.bind(this, v);
		
		tvTitle.setText(getTitle());
		// INVISIBLE hides the back control but keeps the space it takes in the layout.
		llBack.setVisibility(View.INVISIBLE);

		final ParamRespOrderInfo oi = getServiceLocator().getAppState().getOrderInfo();

		logger.debug(true, "getSession().getPrefs()="+getServiceLocator().getSettings());
		logger.debug(true, "getSession().getPrefs().getAddressProvider()="+getServiceLocator().getSettings().getAddressProvider());
		logger.debug(true, "oi="+oi);
		
		// All bonus lines start hidden, and the config branches below reveal only those with
		// something to show.
		tvBonusPay.setVisibility(View.GONE);
		tvBonusAcc.setVisibility(View.GONE);
		tvBonusStatus.setVisibility(View.GONE);

		TripInfo ti = oi.getTripInfo();

		if(ti!=null) {
			DisplayFormats fmts = getServiceLocator().getSettings().getFormatters();

            tvDistance.setText(getString(R.string.frmchecktrip_distance, fmts.formatter.formatMany(ti.getDistance())));

            // Trip time is in minutes and is converted to milliseconds for a Date; 12.5 minutes
            // gives 750000 ms, which timeFormat then renders.
            Date dd=new Date((long)(ti.getTime()*60.0*1000.0));
            tvTime.setText(fmts.timeFormat.format(dd));
                        
            tvCostVal.setText(getString(R.string.cost_exact, fmts.formatter.formatOne(ti.getCostWithoutBonus())));
            
            // Coupons take precedence: when they are enabled only the coupon line can appear and
            // the bonus config is ignored. With neither enabled, all three lines stay hidden.
            if(getServiceLocator().getSettings().getCurrentConfig().isCouponEnabled()){
                if(ti.getCouponValue()>0) {
                    tvBonusPay.setVisibility(View.VISIBLE);
                    tvBonusPay.setText(getString(R.string.frmchecktrip_couponvalue, fmts.formatter.formatOne(ti.getCouponValue())));
                } else {
                    tvBonusPay.setVisibility(View.GONE);
                }
                tvBonusAcc.setVisibility(View.GONE);
                tvBonusStatus.setVisibility(View.GONE);
            }else if(getServiceLocator().getSettings().getCurrentConfig().isBonusEnabled()){
                if(ti.getBonusPaySum()>0) {
                    tvBonusPay.setVisibility(View.VISIBLE);
                    tvBonusPay.setText(getString(R.string.frmchecktrip_chargedbonus, fmts.formatter.formatMany(ti.getBonusPaySum())));
                } else {
                    tvBonusPay.setVisibility(View.GONE);
                }
                if(ti.getBonusAccSum()>0) {
                    tvBonusAcc.setVisibility(View.VISIBLE);
                    tvBonusAcc.setText(getString(R.string.frmchecktrip_addedbonus, fmts.formatter.formatMany(ti.getBonusAccSum())));
                } else {
                    tvBonusAcc.setVisibility(View.GONE);
                }
                tvBonusStatus.setVisibility(View.VISIBLE);
                tvBonusStatus.setText(getString(R.string.frmchecktrip_bonusbalance, fmts.formatter.formatMany(ti.getBalanceBonus())));
            }
		}

		return v;
	}

	/**
	 * Default heading; subclasses may override it, as the payment screen does.
	 */
	protected String getTitle() {return getString(R.string.config_app_name);}
}
