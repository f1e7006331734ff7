/*
 * Shows the end-of-trip summary with a payment panel where the rider pays by a stored card, with
 * an optional tip, or confirms cash payment. onCreateView builds the shared summary through
 * inflateView, adds tip buttons from the config's comma-separated variants, and preselects the
 * card whose binding id the order carries. selectedCard and selectedTipIndex are the shared state:
 * the card picker and tip buttons write them, and the pay confirmation reads them to start a
 * PayCardBindTask. onResume reloads the card list, and onTaskFinished sends each finished task
 * either to the label refresh or to the payment result handler.
 */
package lime.taxi.key.lib.ngui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.ngui.map.DialogHelper;
import lime.taxi.key.lib.ngui.map.PayTypeHelper;
import lime.taxi.key.lib.service.task.CardBindListTask;
import lime.taxi.key.lib.service.task.PayCardBindTask;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespPayCardBind;
import lime.taxi.taxiclient.webAPIv2.PayByCardInfo;

public class frmCheckTripAskPayment extends frmCheckTripBase {
	@BindView(R.id.llPay)             LinearLayout 	llPay;
	@BindView(R.id.llTipsList)        LinearLayout 	llTipsList;
	@BindView(R.id.llTips)            LinearLayout 	llTips;
	@BindView(R.id.btnPay)            Button       	btnPay;

	@BindView(R.id.btnPayCash)        Button       	btnPayCash;
	
	@BindView(R.id.liPayType)         ListItemWidget liPayType;

	/**
	 * One-based position of the chosen tip button, matching the tags set on the buttons. It is
	 * sent unchanged with the card payment, and the default 1 selects the first variant.
	 */
	int selectedTipIndex = 1;

	/**
	 * Card to charge, or null when none is chosen. refreshPaymentLabel sets it back to null if the
	 * card is no longer in the stored list.
	 */
	CardBindInfo selectedCard = null;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
		View v = inflateView(inflater, container);
		ButterKnife.bind(this, v);
		
		llPay.setVisibility(View.VISIBLE);

		final ParamRespOrderInfo oi = getServiceLocator().getAppState().getOrderInfo();

		// The second line holds the not-chosen prompt that refreshPaymentLabel sets when no card
		// is selected, so it is drawn in the error colour.
		liPayType.setSecondLineTextColor(getResources().getColor(R.color.theme_text_color_error));

		liPayType.setOnClickListener(v1 -> showCardPicker());

		btnPay.setOnClickListener(v1 -> {
			// The amount is the trip cost without bonus. The long cast drops any fraction, so
			// 149.9 becomes 149.
			getServiceLocator().getPaymentManager().setPaymentAmount((long) oi.getTripInfo().getCostWithoutBonus());
			confirmPayByCard();
		});

		// Cash payment starts only after the user confirms; the No button just closes the dialog.
		btnPayCash.setOnClickListener(v1 -> new AlertDialog.Builder(getContext())
				.setTitle(R.string.paycash_confirm_title)
				.setMessage(R.string.paycash_confirm_descr)
				.setPositiveButton(R.string.app_yes, (dialogInterface, i) -> getServiceLocator().payByCash())

				.setNegativeButton(R.string.app_no, null)
				.show());

		PayByCardInfo pi = getServiceLocator().getSettings().getCurrentConfig().getPayByCardInfo();
		// A missing card-payment config or tip mode 0 hides tips. Mode 1 shows the variants as
		// percentages, and any other mode shows them as amounts.
		if(pi==null || pi.getTipMode()==0) {
			llTips.setVisibility(View.GONE);
		} else {
			try {
				llTips.setVisibility(View.VISIBLE);
				
				DisplayFormats formatters = getServiceLocator().getSettings().getFormatters();

				boolean pctMode = pi.getTipMode()==1;
				// Splits for example "0,5,10,15" into four variant strings. Spaces around commas
				// are not trimmed, so "5, 10" fails to parse and hides the tips.
				List<String> items = new ArrayList<>(Arrays.asList(pi.getTipVariants().split(",")));

				// Adds one button for each variant beyond two, inserting each one before the
				// list's last child; four variants add two buttons. The next loop reads a variant
				// for every child and casts each child to TipButton, so the list must end up with
				// one TipButton per variant.
				for(int i=0;i<items.size()-2;i++) {
					TipButton tipButton = new TipButton(new ContextThemeWrapper(getContext(), R.style.TipButton), null, 0);
					LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					tipButton.setLayoutParams(par);
					llTipsList.addView(tipButton, llTipsList.getChildCount()-1, par);
				}

				// Tip already recorded on the order, parsed as a float, or null when the order has
				// none.
				Float tipOrder = getServiceLocator().getAppState().getOrderInfo().getTip() != null ? Float.valueOf(getServiceLocator().getAppState().getOrderInfo().getTip()) : null;

				for(int i=0;i<llTipsList.getChildCount();i++) {
					TipButton b2 = (TipButton)llTipsList.getChildAt(i);

					String s = items.get(i);

					BigDecimal bd = new BigDecimal(s);
					if(pctMode) {
						// Percent variants are divided by 100 before formatting, so "15" is passed
						// to the formatter as 0.15.
						b2.setText(formatters.percentFormat.format(bd.divide(new BigDecimal(100))));
					} else {
						b2.setText(formatters.formatter.formatOne(bd));
					}

					// Tags are one-based: the first button carries 1.
					int index = i + 1;
					b2.setTag(index);
					b2.setOnClickListener(tipClickListener);

					// Compares within 0.0001 to absorb float rounding. With tip "10" and variants
					// "0,5,10", index 3 is chosen and the third button is selected. indexOf
					// returns the first equal string, so a duplicated variant selects its first
					// copy.
					if (tipOrder != null && Math.abs(tipOrder - Float.valueOf(s)) < 0.0001f) {
						selectedTipIndex = items.indexOf(s) + 1;
					}
				}

				// Highlights the default or matched button; index 1 maps to child 0.
				final TipButton child = (TipButton) llTipsList.getChildAt(selectedTipIndex - 1);
				child.setIsButtonSelected(true);
				child.setPressed(true);
			} catch (NumberFormatException exp) {
				logger.error("tipsFormat", exp);
				llTips.setVisibility(View.GONE);
			}
		}

		// Preselects the card bound to the order. It stays null if no stored card has that binding
		// id.
		selectedCard = findCardBind(oi.getBindingid());

		return v;
	}
	
	/**
	 * Linear search over the stored card bindings. It returns the first one with an equal binding
	 * id, or null if none matches.
	 */
	private CardBindInfo findCardBind(String bindingid) {
	    for(CardBindInfo cbi: getServiceLocator().getSettings().getListCardBinds()) {
	        if(cbi.getBindingId().equals(bindingid)) return cbi;
        }
	    return null;
    }

	/**
	 * Keeps exactly one tip button highlighted. It clears the selected and pressed state on every
	 * child, then marks the clicked button and stores its tag.
	 */
	private View.OnClickListener tipClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for(int i=0;i<llTipsList.getChildCount();i++) {
				TipButton b1=(TipButton)llTipsList.getChildAt(i);
				b1.setIsButtonSelected(false);
				b1.setPressed(false);
			}

			TipButton b2=(TipButton)v;
			b2.setIsButtonSelected(true);
			b2.setPressed(true);

			selectedTipIndex = (Integer) b2.getTag();
		}
	};

	@Override
	public String getTitle() {
		return getString(R.string.frmchecktripaskpayment_title);
	}

	/**
	 * Opens a popup at the payment row that lists the stored cards plus an add-card entry.
	 * Choosing a card makes it current, remembers it as the last card used and redraws the row.
	 * The add entry opens the card registration confirmation instead.
	 */
	private void showCardPicker() {
		PayTypeHelper.CardMenuBuilder cardMenuBuilder = new PayTypeHelper.CardMenuBuilder(getContext());
		cardMenuBuilder.addCardItems(getServiceLocator().getSettings().getListCardBinds(), b -> {
			selectedCard = b;
			saveLastCard(b);
			refreshPaymentLabel();
		});

		cardMenuBuilder.addAddCardItem(item -> {
			RegisterCardFragment.showConfirmDialog(this, null);
			return true;
		});

		MenuPopupHelper popupMenu = new MenuPopupHelper(getContext(), cardMenuBuilder.getMenu(), liPayType);
		popupMenu.setGravity(Gravity.RIGHT);
		popupMenu.setForceShowIcon(true);
		popupMenu.show();
	}

	/**
	 * Persists the card, or null to forget it, as the user's last card used through the settings
	 * store.
	 */
	private void saveLastCard(CardBindInfo b) {
		Settings settings = getServiceLocator().getSettings();
		UserInfo userInfo = settings.getUserInfo();
		userInfo.setLastCardUsed(b);
		settings.setAndSaveUserInfo(userInfo);
	}

	/**
	 * Asks for confirmation before charging. With no card chosen it only redraws the row, which
	 * then shows the choose-card prompt.
	 */
	private void confirmPayByCard() {
		if (selectedCard != null) {
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.paycard_confirm_title)
					.setMessage(R.string.paycard_confirm_message)
					.setPositiveButton(R.string.paycard_confirm_ok, (DialogInterface.OnClickListener) (dialog, which) -> {
						// The task receives the binding id and the one-based tip index, not a tip
						// amount. Its result comes back through onTaskFinished.
						runTask(new PayCardBindTask(selectedCard.getBindingId(), selectedTipIndex));
					})
					.setNegativeButton(R.string.app_cancel, null)
					.show();
		} else {
			refreshPaymentLabel();
		}
	}

	/**
	 * Redraws the payment row from selectedCard. It first drops a card that has disappeared from
	 * the stored list, also clearing it as the last card used.
	 */
	protected void refreshPaymentLabel() {
		ParamRespOrderInfo oi = getServiceLocator().getAppState().getOrderInfo();
		
		if(selectedCard!=null) {
		    // Scans the whole list without stopping early; any match keeps the card.
		    boolean found = false;
            for (CardBindInfo cbi : getServiceLocator().getSettings().getListCardBinds()) {
                if(selectedCard.getBindingId().equals(cbi.getBindingId())) found=true;
            }
            if (!found) {
                saveLastCard(null);
                selectedCard=null;
            }
		}

		// With a card, the row shows the card's details and an empty second line. Without one, it
		// shows the choose-card prompt and the not-chosen line.
		if(selectedCard!=null) {
			PayTypeHelper.fillCardItem(liPayType, selectedCard, null);
			liPayType.setSecondLine("");
		} else {
			liPayType.setFirstLine(getString(R.string.frmchecktripaskpayment_choosecard));
			liPayType.setSecondLine(getString(R.string.frmchecktripaskpayment_notchoosed));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the stored cards each time the screen resumes. onTaskFinished then checks the
		// selection again against the fresh list.
		runTask(new CardBindListTask());
	}

	@Override
	public boolean isBackHandled() {
		// Back opens the launcher home screen instead of going to a previous screen. Returning
		// true reports the back press as handled.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

		return true;
	}

	@Override
	public void onTaskFinished(int tag, Runnable r) {
		if(r instanceof PayCardBindTask) {
			handlePayResult(((PayCardBindTask)r).payCardBindResult);
		}

		if(r instanceof CardBindListTask) {
			refreshPaymentLabel();
		}

		// The base handler runs after this screen's own handling.
		super.onTaskFinished(tag, r);
	}

	private void handlePayResult(ParamRespPayCardBind result) {
		// a zero success code means the payment went through
		boolean ok = result != null && result.success == 0;

		// On success this screen does nothing further; only failures reach the message and reset
		// below.
		if(ok) {
			return;
		}
		
		// Picks the message: no result gives the common error, a result without text gives the
		// bank-rejection message, and otherwise the server's text is shown.
		String rra = result == null ? getString(R.string.app_error_common) :
				result.errorMessage == null ? getString(R.string.frmchecktripaskpayment_rejectbybank_msg) : result.errorMessage;

		DialogHelper.showMessage(getActivity(), rra);

		refreshPaymentLabel();
		
		getServiceLocator().getPaymentManager().resetPayment();
	}
}
