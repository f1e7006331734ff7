/*
 * Static helpers fill a car and driver card from AutoInfo and build short text descriptions of the
 * car. bindAutoInfo finds its views by id inside the given view, so that layout must contain all
 * of them. It shows or hides the driver row and the transfer-company row depending on whether the
 * text is empty, and then hands the rating off to bindRating. The three description builders join
 * parts with commas or parentheses, and they handle an empty color and a zero year differently.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.graphics.PorterDuff;

import android.graphics.PorterDuffColorFilter;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.widgets.AutoNumberWidget;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.ImageLoader;
import lime.taxi.taxiclient.webAPIv2.AutoInfo;

public class AutoDisplayUtils {
    public static void bindAutoInfo(AutoInfo autoInfo, View view) {
        TextView tvAutoInfo = (TextView) view.findViewById(R.id.tvAutoInfo);
        TextView tvDriverName = (TextView) view.findViewById(R.id.tvDriverName);
        AutoNumberWidget autoNumberPlate = (AutoNumberWidget) view.findViewById(R.id.autoNumberWidget);
        LinearLayout llTransferCompany = (LinearLayout) view.findViewById(R.id.llTransferCompany);
        TextView tvTransferCompanyDescrUser = (TextView) view.findViewById(R.id.tvTransferCompanyDescrUser);


        tvAutoInfo.setText(getModelAndColor(autoInfo));
        // The plate text goes to the custom number widget as it is, without checking for an empty
        // value.
        autoNumberPlate.setNumber(autoInfo.getAuto_number());
        // TextUtils.isEmpty counts null as empty, so a missing driver name hides the row instead
        // of showing blank text.
        if (!TextUtils.isEmpty(autoInfo.getVoditelname())) {
            tvDriverName.setVisibility(View.VISIBLE);
            tvDriverName.setText(autoInfo.getVoditelname());
        } else {
            tvDriverName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(autoInfo.getTransferCompanyDescrUser())) {
            llTransferCompany.setVisibility(View.VISIBLE);
            tvTransferCompanyDescrUser.setText(autoInfo.getTransferCompanyDescrUser());
        } else {
            llTransferCompany.setVisibility(View.GONE);
        }

        bindRating(view, autoInfo);
    }

    /**
     * A zero year appends nothing, although every caller here already checks for zero first.
     */
    private static void appendYear(StringBuffer sb, int year) {
        Context context = ClientApplication.getInstance();
        if (year != 0) {
            sb.append(String.format(context.getString(R.string.autoinfo_year), year));
        }
    }

    public static void bindRating(View view, AutoInfo autoInfo) {
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        TextView tvRatingCnt = (TextView) view.findViewById(R.id.tvRatingCnt);

        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // The cast and index 2 require the bar's progress drawable to be a LayerDrawable with at
        // least three layers, and the third layer is tinted with the theme accent.
        stars.getDrawable(2).setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(view.getContext(), R.color.theme_accent), PorterDuff.Mode.SRC_ATOP));

        // A rating of zero or less is shown as five stars, not as an empty bar.
        if (autoInfo.getRating() > 0) {
            ratingBar.setRating((float) (autoInfo.getRating()));
        } else {
            ratingBar.setRating(5f);
        }

        // The count both picks the plural form and fills the placeholder, so a count of 1 and a
        // count of 3 can use different wording.
        tvRatingCnt.setText(view.getResources().getQuantityString(R.plurals.autoinfo_rating_cnt, autoInfo.getRatingcnt(), autoInfo.getRatingcnt()));
    }

    // returns model, color, year, plate, driver name
    public static String getFullDescription(AutoInfo autoInfo) {
        // Each optional part is preceded by ", " only when it is present. For example, model
        // "Sedan", color "white", year 0, plate "A1" and an empty driver name give "Sedan, white,
        // A1".
        StringBuffer sb = new StringBuffer();
        sb.append(autoInfo.getAuto_model());
        if (!TextUtils.isEmpty(autoInfo.getAuto_color())) {
            sb.append(", ");
            sb.append(autoInfo.getAuto_color());
        }
        int year = autoInfo.getYear();
        if (year != 0) {
            sb.append(", ");
            appendYear(sb, year);
        }
        if (!TextUtils.isEmpty(autoInfo.getAuto_number())) {
            sb.append(", ");
            sb.append(autoInfo.getAuto_number());
        }
        if (!TextUtils.isEmpty(autoInfo.getVoditelname())) {
            sb.append(", ");
            sb.append(autoInfo.getVoditelname());
        }
        return sb.toString();
    }

    // returns model, color, year
    public static String getAutoDescription(AutoInfo autoInfo) {
        // The color and its separator are appended unconditionally. For example, model "Sedan"
        // with an empty color and year 0 gives "Sedan, " with a trailing separator.
        StringBuffer sb = new StringBuffer();
        sb.append(autoInfo.getAuto_model());
        sb.append(", ");
        sb.append(autoInfo.getAuto_color());
        if (autoInfo.getYear() != 0) {
            sb.append(", ");
            appendYear(sb, autoInfo.getYear());
        }
        return sb.toString();
    }

    // returns model, color
    public static String getModelAndColor(AutoInfo autoInfo) {
        // For example, "Sedan" with color "white" gives "Sedan (white)", and with an empty color
        // gives just "Sedan".
        StringBuffer sb = new StringBuffer();
        sb.append(autoInfo.getAuto_model());
        if (!TextUtils.isEmpty(autoInfo.getAuto_color())) {
            sb.append(" (");
            sb.append(autoInfo.getAuto_color());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * The given view must contain tvWaiting, which receives the text as it is.
     */
    public static void bindWaitingText(String txtWaiting , View view) {
    	((TextView) view.findViewById(R.id.tvWaiting)).setText(txtWaiting);
    }

    public static void loadCarImage(ImageView carimage, String carimageimag) {
        // The image path is resolved through Session before it is requested.
        carimageimag = Session.getInstance().getAutoPhotoUrl(carimageimag);
        // The placeholder drawable is set on the request before into() binds it to the view.
        ImageLoader.Request imageRequest = ImageLoader.getInstance().load(carimageimag);
        imageRequest.placeholder(R.drawable.carstub);
        imageRequest.into(carimage);
    }
}
