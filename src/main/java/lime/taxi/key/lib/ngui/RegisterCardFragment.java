/*
 * Runs the card-binding flow inside the retained WebView from WebViewFragment. A confirm dialog
 * pushes a new instance. Without 3-D Secure data that instance starts CardFetchTask, then opens
 * the returned URL or hands over to frmCardSetupAdd; with the data it posts the form directly.
 * When the page signals the end, or when the user comes back from the external browser on old
 * devices, CardBindListTask reloads the cards, the newly bound card is found and stored, and the
 * fragment pops itself. Task results arrive in onTaskFinished through BaseFragment's task
 * callback.
 */
package lime.taxi.key.lib.ngui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.ngui.orderprogress.frmOrderProgressOnMap;
import lime.taxi.key.lib.service.state.ComposingOrderState;
import lime.taxi.key.lib.service.task.CardBindListTask;
import lime.taxi.key.lib.service.task.CardFetchTask;
import lime.taxi.key.lib.web.RegisterCard3dsInfo;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;

public class RegisterCardFragment extends WebViewFragment {

    public interface ConfirmListener {
        void onConfirmed();
    }

    /**
     * The message is the card_register_confirm_message resource unless the current config supplies
     * a messageBeforeAddCard, which then replaces it as parsed HTML; LinkMovementMethod makes
     * links in the text clickable.
     */
    public static void showConfirmDialog(BaseFragment fragment, ConfirmListener listener) {
        Resources resources = ClientApplication.getInstance().getResources();
        Spanned text = new SpannedString(resources.getString(R.string.card_register_confirm_message));

        if(lime.taxi.key.lib.service.Session.getInstance().getSettings().getCurrentConfig().getPayByCardInfo().getMessageBeforeAddCard() != null ) {
            String message = lime.taxi.key.lib.service.Session.getInstance().getSettings().getCurrentConfig().getPayByCardInfo().getMessageBeforeAddCard();
            text = Html.fromHtml(message);

            SpannableString textWithLinks = new SpannableString(text);
            Linkify.addLinks(textWithLinks, Linkify.WEB_URLS);
        }

        TextView tv = new TextView(fragment.getContext());

        tv.setText(text);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Converts 20 dp to pixels: at density 2.0 this is 40 px on the sides and 20 px on top.
        int padding = (int) (20 * fragment.getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding / 2, padding, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(fragment.getResources().getColor(R.color.theme_text_primary));

        new android.support.v7.app.AlertDialog.Builder(fragment.getContext()).setTitle(R.string.card_register_confirm_title)
                .setView(tv)
                .setPositiveButton(R.string.card_register_yes_btn, (dialog, which) -> {

                    // The listener runs first, even when the form is not opened afterwards.
                    if(listener != null) {
                        listener.onConfirmed();
                    }

                    if (fragment instanceof frmOrderProgressOnMap ) {
                        frmOrderProgressOnMap progressOrder = (frmOrderProgressOnMap) fragment;
                        // On the order-progress screen the form opens only when a progress state
                        // exists; otherwise the dialog just closes.
                        if(progressOrder.getProgressState() == null){
                            return;
                        }
                        progressOrder.scrollToTop();
                    }
                    // A null cardInfo makes the new fragment begin with CardFetchTask.
                    fragment.addFragment(RegisterCardFragment.newInstance(null));
                }
                )
                .setNegativeButton(R.string.app_cancel, null)
                .show();
    }

    /**
     * Opens the form with known 3-D Secure URL and parameters, skipping the fetch.
     */
    public static void showFor(BaseFragment fragment, RegisterCard3dsInfo cardInfo) {
        fragment.addFragment(newInstance(cardInfo));
    }

    //Если version <= 19 то мы загружаем платежную форму в чужой активити,
    // а не в WebView
    private static boolean isOldSdk = Build.VERSION.SDK_INT <= 19;

    /**
     * Set when the form went to an external activity, so that onResume checks the card list when
     * the user returns.
     */
    private boolean launchedExternal = false;

    /**
     * Set only through newInstance and not put in the arguments bundle; WebViewFragment retains
     * the instance itself across activity recreation.
     */
    public RegisterCard3dsInfo cardInfo = null;

    private static RegisterCardFragment newInstance(RegisterCard3dsInfo cardInfo) {

        RegisterCardFragment fragment = new RegisterCardFragment();

        fragment.cardInfo = cardInfo;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // With cardInfo the form is posted at once; otherwise the analytics report and the fetch
        // run only when there is no saved state.
        if(cardInfo != null) {
            postForm(webView, cardInfo.url, cardInfo.params);
        } else if(savedInstanceState == null) {
            getServiceLocator().getAnalyticsReporter().reportCardAdd();
            runTask(new CardFetchTask());
        }

        return result;
    }

    @Override
    public String getTitle() {
        return getString(R.string.registercardfragment_title);
    }

    /**
     * Old devices hand the URL to an external viewer through ACTION_VIEW; newer ones load it in
     * the WebView, where handleUrl watches for the end marker.
     */
    protected void openUrl(String url) {

        if (isOldSdk) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            launchedExternal = true;
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the cards on each resume after an external launch, because the external page
        // cannot reach handleUrl.
        if (isOldSdk && launchedExternal) {
            loadCards();
        }
    }

    @Override
    protected void loadCards() {
        runTask(new CardBindListTask());
    }

    @Override
    protected void showError() {
        SnackbarHelper.showErrorResId(getView(), R.string.card_register_error);
        popIfAttached();
    }

    @Override
    protected void onTaskFinished(int taskId, Runnable task) {

        if (task instanceof CardFetchTask) {
            CardFetchTask cft = (CardFetchTask) task;

            // Success needs a response, a result object that reports success, and a URL; if any of
            // these is missing the fetch counts as failed.
            boolean success = cft.cardResult != null &&
                    cft.cardResult.result != null &&
                    cft.cardResult.result.isSuccess() &&
                    cft.cardResult.url != null;

            if (success) {
                // Extra setup data goes to frmCardSetupAdd, which takes this fragment's place:
                // this one is popped first, so back does not return to an empty form.
                if (Build.VERSION.SDK_INT >= 16 && cft.cardResult.ext != null && cft.cardResult.ext.size() > 0) {
                    popIfAttached();
                    addFragment(frmCardSetupAdd.newInstance(cft.cardResult));
                } else {
                    openUrl(cft.cardResult.url);
                }
            } else {
                // A null response gets the generic error and a failed or incomplete one gets the
                // card error; either way the fragment closes.
                if (cft.cardResult == null) {
                    SnackbarHelper.showErrorResId(getView(), R.string.app_error_common);
                } else {
                    SnackbarHelper.showErrorResId(getView(), R.string.card_register_error);
                }
                popIfAttached();
            }
        }

        if (task instanceof CardBindListTask) {
            CardBindListTask cbt = (CardBindListTask) task;

            // A null pending list means the request failed.
            if (cbt.pendingCardBinds == null) {
                SnackbarHelper.showErrorResId(getView(), R.string.app_error_common);
            } else {
                // The success is reported as soon as the list arrives, before a new card has been
                // found.
                getServiceLocator().getAnalyticsReporter().reportCardAddSuccess();

                CardBindInfo newCard = null;

                //Ищем новую добавленнную карту в списке уже добавленных
                if (cbt.cardBinds != null) {
                    // The new card is the first pending card whose binding id is missing from the
                    // known cards: known {A} and pending {A, B} gives B. With cardBinds null,
                    // newCard stays null and the card error is shown.
                    Iterator<CardBindInfo> iterator = cbt.pendingCardBinds.iterator();
                    while (iterator.hasNext()) {
                        CardBindInfo card = iterator.next();
                        if (getServiceLocator().getSettings().getCardByBindingId(cbt.cardBinds, card.getBindingId()) == null) {
                            newCard = card;
                            break;
                        }
                    }
                }

                if (newCard != null) {
                    SnackbarHelper.showResId(getView(), R.string.card_register_success);

                    // The new card becomes the last card used and is saved; if an order is being
                    // composed, it is also set as that order's card.
                    UserInfo userInfo = getServiceLocator().getSettings().getUserInfo();
                    userInfo.setLastCardUsed(newCard);
                    getServiceLocator().getSettings().setAndSaveUserInfo(userInfo);

                    if (getServiceLocator().getAppState().getState() instanceof ComposingOrderState) {
                        getServiceLocator().getAppState().COMPOSINGORDER.getComposingOrderData().setCard(newCard);
                    }
                } else {
                    SnackbarHelper.showErrorResId(getView(), R.string.card_register_error);
                }
            }

            // Closes the fragment after every list result, success or error.
            popIfAttached();
        }

        // The two instanceof checks are independent; a task of neither type goes straight to the
        // super hook.
        super.onTaskFinished(taskId, task);
    }
}
