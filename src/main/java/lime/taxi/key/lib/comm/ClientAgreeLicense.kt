package lime.taxi.key.lib.comm

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The user agreement the user accepted: its version (ParamRespConfig.userAgreementVer) and whether
 * the acceptance reached the server (user pref "user_agreement_ver"). Stored by Settings.
 */
data class ClientAgreeLicense @JsonCreator constructor(
        @JsonProperty("sendingToServ") val sendingToServ: Boolean,
        @JsonProperty("agreementVer") val agreementVer: Int)
