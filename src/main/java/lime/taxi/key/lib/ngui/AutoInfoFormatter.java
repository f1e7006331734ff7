/*
 * Turns the fields of an AutoInfo into display strings and fills a car-info view with them. The
 * format methods always start with the model and add each further part only when it is non-empty
 * or, for the year, non-zero (formatShortDescription adds the color either way). bindAutoInfo uses
 * formatMakeAndColor for its main label, shows or hides the number, driver and transfer-company
 * rows by the same emptiness test, then hands off to bindRating. The year text and the
 * rating-count text come from string resources reached through the ClientApplication instance, so
 * that instance must exist before these methods run.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.utils.ImageLoader;
import lime.taxi.taxiclient.webAPIv2.AutoInfo;

public class AutoInfoFormatter {
    /**
     * Model first, then the color in parentheses only when it is non-empty: model "Sedan" with
     * color "white" gives "Sedan (white)"; with an empty color it gives just "Sedan".
     */
    public static String formatMakeAndColor(AutoInfo autoInfo) {
        StringBuffer sb = new StringBuffer();
        sb.append(autoInfo.getAuto_model());
        if(!TextUtils.isEmpty(autoInfo.getAuto_color())){
            sb.append(" (");
            sb.append(autoInfo.getAuto_color());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Joins model, color, year, number and driver name with ", ", skipping each part after the
     * model when it is empty or, for the year, zero; a car with no color and year 0 yields "model,
     * number, driver".
     */
    public static String formatFullDescription(AutoInfo autoInfo) {
        StringBuffer result = new StringBuffer();

        result.append(autoInfo.getAuto_model());
        if(!TextUtils.isEmpty(autoInfo.getAuto_color())){
            result.append(", ");
            result.append(autoInfo.getAuto_color());
        }

        int year = autoInfo.getYear();
        if(year != 0) {
            result.append(", ");
            appendYear(result, year);
        }

        if(!TextUtils.isEmpty(autoInfo.getAuto_number())){
            result.append(", ");
            result.append(autoInfo.getAuto_number());
        }

        if(!TextUtils.isEmpty(autoInfo.getVoditelname())){
            result.append(", ");
            result.append(autoInfo.getVoditelname());
        }

        return result.toString();
    }

    /**
     * Formats the year through the autoinfo_year string resource, so the wording comes from
     * resources rather than from code.
     */
    private static void appendYear(StringBuffer sb, int year) {
        Context context = ClientApplication.getInstance();
        if (year != 0) {
            sb.append(String.format(context.getString(R.string.autoinfo_year), year));
        }
    }

    /**
     * Unlike formatFullDescription, the ", " and the color are appended even when the color is
     * empty, so an empty color gives "model, " before any year part.
     */
    public static String formatShortDescription(AutoInfo autoInfo) {
        StringBuffer result = new StringBuffer();

        result.append(autoInfo.getAuto_model());
        result.append(", ");
        result.append(autoInfo.getAuto_color());

        if (autoInfo.getYear()!= 0){
            result.append(", ");
            appendYear(result, autoInfo.getYear());
        }

        return result.toString();
    }

    /**
     * rootView must contain all five ids looked up here plus the two that bindRating needs; each
     * optional row is set to GONE when its value is empty, so it never keeps stale text.
     */
    public static void bindAutoInfo(AutoInfo autoInfo, View rootView) {
        TextView tvAutoInfo = (TextView) rootView.findViewById(R.id.tvAutoInfo);
        TextView tvDriverName = (TextView) rootView.findViewById(R.id.tvDriverName);
        TextView tvAutoNumber = (TextView) rootView.findViewById(R.id.tvAutoNumber);
        LinearLayout llTransferCompany = (LinearLayout) rootView.findViewById(R.id.llTransferCompany);
        TextView tvTransferCompanyDescrUser = (TextView) rootView.findViewById(R.id.tvTransferCompanyDescrUser);

        tvAutoInfo.setText(formatMakeAndColor(autoInfo));
        if(!TextUtils.isEmpty(autoInfo.getAuto_number())) {
            tvAutoNumber.setText(autoInfo.getAuto_number());
            tvAutoNumber.setVisibility(View.VISIBLE);
        }else{
            tvAutoNumber.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(autoInfo.getVoditelname())) {
            tvDriverName.setVisibility(View.VISIBLE);
            tvDriverName.setText(autoInfo.getVoditelname());
        }else{
            tvDriverName.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(autoInfo.getTransferCompanyDescrUser())){
            llTransferCompany.setVisibility(View.VISIBLE);
            tvTransferCompanyDescrUser.setText(autoInfo.getTransferCompanyDescrUser());
        } else {
            llTransferCompany.setVisibility(View.GONE);
        }

        bindRating(rootView, autoInfo);
    }

    public static void bindRating(View rootView, AutoInfo autoInfo) {
        Resources resources = ClientApplication.getInstance().getResources();
        RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
        TextView tvRatingCnt = (TextView) rootView.findViewById(R.id.tvRatingCnt);


        // Tints layer 2 of the bar's progress drawable with the accent color; the cast assumes the
        // RatingBar's progress drawable is a LayerDrawable.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(resources.getColor(R.color.theme_accent), PorterDuff.Mode.SRC_ATOP);

        // A rating of zero or below counts as missing, and the bar then shows 5 stars instead of
        // an empty bar.
        boolean hasRatingFromAutoinfo = autoInfo.getRating() > 0;

        if(hasRatingFromAutoinfo) {
            ratingBar.setRating((float) autoInfo.getRating());
        }else{
            ratingBar.setRating(5);
        }
        // The rating count both picks the plural form and fills the format argument, so a count of
        // 3 gives the resource's plural text with 3 in it.
        tvRatingCnt.setText(resources.getQuantityString(R.plurals.autoinfo_rating_cnt, autoInfo.getRatingcnt(), autoInfo.getRatingcnt()));
    }
    public static void bindWaitingText(String waitingText, View view) {
        TextView tvWaiting = (TextView) view.findViewById(R.id.tvWaiting);
        tvWaiting.setText(waitingText);
    }

    /**
     * Builds the photo URL from the code through Session and loads it asynchronously into the
     * ImageView, showing the carstub drawable until the image arrives.
     */
    public static void loadCarImage(ImageView ivAutoPhoto, String autoPhotoCode) {
        String avatarUrl = lime.taxi.key.lib.service.Session.getInstance().getAutoPhotoUrl(autoPhotoCode);
        ImageLoader.getInstance()
                .load(avatarUrl)
                .placeholder(R.drawable.carstub)
                .into(ivAutoPhoto);
    }

}
