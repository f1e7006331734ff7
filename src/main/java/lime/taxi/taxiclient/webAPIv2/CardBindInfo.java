/*
 * Describes one card bound to the client's account and derives display values from its masked
 * number and yyyyMM expiry. formattedPan pads the masked middle to sixteen characters and groups
 * them by four, formattedPanSmall keeps the last four, cardTypeByPan picks a type from the leading
 * digits, and expired compares the expiry with the current month. Each method treats a null number
 * or expiry as a harmless case instead of failing.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A bank card bound to the client's account: masked number (e.g. 411111**1111) and expiry (yyyyMM).
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardBindInfo {

    private int idx;
    private String bindingId;
    private String maskedPan;
    private String expiration;

    public CardBindInfo() {
    }

    public CardBindInfo(int idx, String bindingId, String maskedPan, String expiration) {
        this.idx = idx;
        this.bindingId = bindingId;
        this.maskedPan = maskedPan;
        this.expiration = expiration;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getBindingId() {
        return bindingId;
    }

    public void setBindingId(String bindingId) {
        this.bindingId = bindingId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    /**
     * The masked number in groups of four, e.g. "4111 11** **** 1111".
     */
    public String formattedPan() {
        // A null number is treated as empty, which yields an empty string.
        String pan = maskedPan == null ? "" : maskedPan;
        int stars = pan.indexOf('*');
        if (stars >= 0) {
            int lastStar = pan.lastIndexOf('*');
            StringBuilder sb = new StringBuilder(pan.substring(0, stars));
            // Resizes the star run so the whole number is 16 characters: 411111**1111 has its
            // first star at 6 and 4 digits after the last, so hidden = 16 - 6 - 4 = 6, giving
            // 411111******1111. If the visible digits exceed 16, hidden is negative and every star
            // is dropped.
            int hidden = 16 - stars - (pan.length() - lastStar - 1);
            for (int i = 0; i < hidden; i++) {
                sb.append('*');
            }
            sb.append(pan.substring(lastStar + 1));
            pan = sb.toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pan.length(); i++) {
            // A space goes before every fourth character after the first, so 16 characters give
            // four groups of four.
            if (i > 0 && i % 4 == 0) {
                out.append(' ');
            }
            out.append(pan.charAt(i));
        }
        return out.toString();
    }

    /**
     * The last four digits, e.g. "** 1111".
     */
    public String formattedPanSmall() {
        String pan = maskedPan == null ? "" : maskedPan;
        // Numbers of four or fewer characters are shown whole, e.g. "** 12" for 12.
        return "** " + (pan.length() > 4 ? pan.substring(pan.length() - 4) : pan);
    }

    /**
     * 1 Visa, 2 MasterCard, 3 Maestro, 0 unknown, judged from the first digits.
     */
    public int cardTypeByPan() {
        String pan = maskedPan == null ? "" : maskedPan;
        if (pan.startsWith("4")) {
            return 1;
        }
        // The 51 to 55 range must be tested before the plain 5 and 6 prefixes below, which would
        // otherwise claim it as type 3.
        if (pan.length() >= 2 && pan.charAt(0) == '5' && pan.charAt(1) >= '1' && pan.charAt(1) <= '5') {
            return 2;
        }
        // Any number starting with 2 counts as type 2.
        if (pan.startsWith("2")) {
            return 2;
        }
        if (pan.startsWith("5") || pan.startsWith("6")) {
            return 3;
        }
        return 0;
    }

    /**
     * True once the month of the expiry date (yyyyMM) is over.
     */
    public boolean expired() {
        // A missing or short expiry counts as not expired, as does a non-numeric one in the catch
        // below.
        if (expiration == null || expiration.length() < 6) {
            return false;
        }
        try {
            int year = Integer.parseInt(expiration.substring(0, 4));
            int month = Integer.parseInt(expiration.substring(4, 6));
            java.util.Calendar now = java.util.Calendar.getInstance();
            int nowYear = now.get(java.util.Calendar.YEAR);
            // Calendar numbers months from 0, hence the +1 to match the 1 to 12 month of the
            // expiry.
            int nowMonth = now.get(java.util.Calendar.MONTH) + 1;
            // A card whose expiry month is the current month is still valid; it becomes expired
            // once the month is over, or at once if its year is earlier.
            return year < nowYear || (year == nowYear && month < nowMonth);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
