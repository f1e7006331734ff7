/*
 * Runnable that sends a user-preferences update request through the shared Session. run() stores
 * the call's reply in response, which stays null until run() has finished.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class UserPrefsUpdateTask implements Runnable
{
    /** Запрос. Заполняется снаружи */
    public final ParamReqUpdateUserPrefs request;
    /** Ответ при успехе */
    public ParamRespSucces response;

    /**
     * create.
     * @param request Запрос
     */
    public UserPrefsUpdateTask(ParamReqUpdateUserPrefs request)
    {
        this.request = request;
    }

    @Override
    public void run()
    {
        this.response = Session.getInstance().updateUserPrefs(request);
    }
}
