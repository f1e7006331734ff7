/*
 * Activity that shows the user's inviter code and lets them share or copy an invite message built
 * from it. The config is read once when the activity object is created, and buildInviteText builds
 * the invite from it. The share button builds a text/plain send intent from that invite text and
 * opens the system chooser. Tapping the code copies the same invite text to the clipboard. The
 * analytics reporter records that the form was opened and that an invite was sent.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

public class frmInviteFriends extends BaseActivity {

    @BindView(R.id.llInviteTitle)
    LinearLayout llInviteTitle;
    @BindView(R.id.tvInfoInvite)
    TextView tvInfoInvite;
    @BindView(R.id.tvPromoCode)
    TextView tvPromoCode;
    @BindView(R.id.btnInvite)
    Button btnInvite;
    @BindView(R.id.btnCancel)
    Button btnCancel;

    Session app = Session.getInstance();
    /**
     * Read when the instance is created, before onCreate; buildInviteText and the texts set in
     * onCreate use this snapshot.
     */
    ParamRespConfig config = app.getSettings().getCurrentConfig();

    @Override
    protected void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
        setContentView(R.layout.frminvitefriends);
        ButterKnife.bind(this, this);

        // Invite info is shown only when both the bonus info and its inviter text exist.
        if (config.getBonusInfoRef() != null && config.getBonusInfoRef().getRefBonusInviterInfo() != null) {
            tvInfoInvite.setText(Html.fromHtml(config.getBonusInfoRef().getRefBonusInviterInfo()));
        }

        String inviterCode = config.getClientInfo().getRefInviterCode();
        tvPromoCode.setText(inviterCode);
        tvPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard gets the whole invite text, not only the code, while the snackbar
                // names just the code.
                clipboard.setText(buildInviteText());
                SnackbarHelper.showText(llInviteTitle, getString(R.string.frminvitefriends_promocodecopiedtoclipboard, inviterCode));
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupShareButton();

        // The open event is sent only on first creation, not again when the activity is recreated.
        if (savedinstancestate == null) {
            getService().getAnalyticsReporter().reportInviteFormOpened();
        }
    }

    private void setupShareButton() {
        final View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().getAnalyticsReporter().reportInviteSubmit("other");
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Reads the config again at click time for the subject line, unlike
                // buildInviteText, which uses the snapshot field.
                ParamRespConfig currentConfig = getService().getSettings().getCurrentConfig();
                if (currentConfig.getBonusInfoRef() != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, currentConfig.getBonusInfoRef().getRefBonusInviteInfoSubj());
                }
                intent.putExtra(Intent.EXTRA_TEXT, buildInviteText());
                intent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                frmInviteFriends.this.startActivity(Intent.createChooser(intent, getString(R.string.frminvitefriends_invitefriends_title)));
            }
        };

        Drawable shareIcon = getResources().getDrawable(R.drawable.share);
        // SRC_IN keeps the icon's shape but paints it in the inverse text colour.
        shareIcon.setColorFilter(getResources().getColor(R.color.theme_text_primary_inverse), PorterDuff.Mode.SRC_IN);
        // Places the icon at the end of the button's text.
        btnInvite.setCompoundDrawablesWithIntrinsicBounds(null, null, shareIcon, null);

        btnInvite.setOnClickListener(shareClickListener);
    }

    /**
     * Returns the invite text: the bare inviter code when there is no body template, or else the
     * template filled by String.format with the code passed four times. A template such as "Join
     * with %s" uses the first copy, and String.format ignores the unused ones.
     */
    private String buildInviteText() {
        if (config.getBonusInfoRef() == null || config.getBonusInfoRef().getRefBonusInviteInfoBody() == null) {
            return config.getClientInfo().getRefInviterCode();
        }
        return String.format(config.getBonusInfoRef().getRefBonusInviteInfoBody(),
                config.getClientInfo().getRefInviterCode(),
                config.getClientInfo().getRefInviterCode(),
                config.getClientInfo().getRefInviterCode(),
                config.getClientInfo().getRefInviterCode());
    }
}
