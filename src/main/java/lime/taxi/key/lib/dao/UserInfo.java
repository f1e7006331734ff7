/*
 * A mutable bean that Settings reads and writes whole as JSON; getAuthRec copies its phone and pin
 * into each request record.
 */
package lime.taxi.key.lib.dao;

import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.ReadUserProfile;

/**
 * The registered user: phone and PIN code (the credentials of every server call), profile, and
 * the last payment chosen. Stored by Settings (Jackson bean).
 */
public class UserInfo {

    private String phone;
    private String pin;
    /**
     * Starts as an empty profile, so getUserProfile returns non-null unless setUserProfile
     * receives null.
     */
    private ReadUserProfile userProfile = new ReadUserProfile();
    /** 1 cash, 2 contract, 3 card; 0 none yet. */
    private int lastPaymentVariant;
    private CardBindInfo lastCardUsed;

    /**
     * Needed by Jackson, which builds the object empty and fills it through the setters.
     */
    public UserInfo() {
    }

    /**
     * Leaves the profile empty and lastPaymentVariant at 0, the none-yet value.
     */
    public UserInfo(String phone, String pin) {
        this.phone = phone;
        this.pin = pin;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public ReadUserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(ReadUserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public int getLastPaymentVariant() {
        return lastPaymentVariant;
    }

    public void setLastPaymentVariant(int lastPaymentVariant) {
        this.lastPaymentVariant = lastPaymentVariant;
    }

    public CardBindInfo getLastCardUsed() {
        return lastCardUsed;
    }

    public void setLastCardUsed(CardBindInfo lastCardUsed) {
        this.lastCardUsed = lastCardUsed;
    }
}
