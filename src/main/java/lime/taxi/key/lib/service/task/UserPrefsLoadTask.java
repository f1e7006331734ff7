/*
 * Runnable that fetches user preferences from the shared Session for the given auth record and
 * exposes them in prefs.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;

public class UserPrefsLoadTask implements Runnable
{
    /** Запрос. Заполняется снаружи */
    private ParamReqAuthRec authRec;
    /** Если все хорошо - то юзер префы */
    public ParamRespUserPrefs prefs;

    /**
     * create.
     * @param authRec Запрос
     */
    public UserPrefsLoadTask(ParamReqAuthRec authRec)
    {
        this.authRec = authRec;
    }

    @Override
    public void run()
    {
        final ParamRespUserPrefs userPrefs = Session.getInstance().getUserPrefs(authRec);
        // A null reply leaves prefs untouched, so on a fresh task prefs stays null after a failed
        // load.
        if (userPrefs != null) {
            this.prefs = userPrefs;
        }
    }
}
