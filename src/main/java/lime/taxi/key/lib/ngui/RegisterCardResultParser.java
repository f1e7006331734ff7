/*
 * Turns a card registration response into a success flag plus a short message. The message is cut
 * from the response's info text.
 */
package lime.taxi.key.lib.ngui;

import lime.taxi.key.lib.web.RegisterCardSBRFResp;

public class RegisterCardResultParser {

    public static class ParseResult
    {
        public boolean success;
        public String message;
        public RegisterCardSBRFResp response;
    }

    public ParseResult parse(RegisterCardSBRFResp resp)
    {
        ParseResult result = new ParseResult();

        // Success needs a non-null response with error code 0 and no error object. A null response
        // gives false with a null message.
        result.success = resp != null && resp.errorCode == 0 && resp.error == null;

        if(resp != null && resp.info != null && !"".equals(resp.info))
        {
            int i1 = resp.info.indexOf(".");
            int i2 = resp.info.indexOf(",");
            if(i1 < 0 && i2 < 0) result.message = resp.info;
            else
            {
                // A comma wins over a dot wherever each falls. Example: "Card added. Thanks, bye"
                // has its dot at 10 and its comma at 18, so the message is "Card added. Thanks".
                // Info that begins with a comma yields an empty message.
                int pos = i2 >= 0 ? i2 : i1;
                result.message = resp.info.substring(0, pos);
            }
        }

        result.response = resp;

        return result;
    }
}
