/*
 * Bundles the display texts of the invite-a-friend bonus program as the server sends them; nothing
 * here formats or checks them, and all five stay null when their keys are missing.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Texts of the invite-a-friend bonus program.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusInfoRef {

    /**
     * Text aimed at the invited friend.
     */
    private String refBonusFriendInfo;
    /**
     * The invite message comes as two separate strings, this subject and the body below, so both
     * must be read to build the message.
     */
    private String refBonusInviteInfoSubj;
    private String refBonusInviteInfoBody;
    /**
     * Text for the inviting client; a separate short form sits in refBonusInviterInfoShort, and
     * either may be present without the other.
     */
    private String refBonusInviterInfo;
    private String refBonusInviterInfoShort;

    public BonusInfoRef() {
    }

    public String getRefBonusFriendInfo() {
        return refBonusFriendInfo;
    }

    public void setRefBonusFriendInfo(String refBonusFriendInfo) {
        this.refBonusFriendInfo = refBonusFriendInfo;
    }

    public String getRefBonusInviteInfoSubj() {
        return refBonusInviteInfoSubj;
    }

    public void setRefBonusInviteInfoSubj(String refBonusInviteInfoSubj) {
        this.refBonusInviteInfoSubj = refBonusInviteInfoSubj;
    }

    public String getRefBonusInviteInfoBody() {
        return refBonusInviteInfoBody;
    }

    public void setRefBonusInviteInfoBody(String refBonusInviteInfoBody) {
        this.refBonusInviteInfoBody = refBonusInviteInfoBody;
    }

    public String getRefBonusInviterInfo() {
        return refBonusInviterInfo;
    }

    public void setRefBonusInviterInfo(String refBonusInviterInfo) {
        this.refBonusInviterInfo = refBonusInviterInfo;
    }

    public String getRefBonusInviterInfoShort() {
        return refBonusInviterInfoShort;
    }

    public void setRefBonusInviterInfoShort(String refBonusInviterInfoShort) {
        this.refBonusInviterInfoShort = refBonusInviterInfoShort;
    }
}
