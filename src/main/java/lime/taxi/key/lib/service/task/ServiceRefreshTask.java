/*
 * Runnable that asks the shared Session to refresh itself.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;

public class ServiceRefreshTask implements Runnable
{
    @Override
    public void run()
    {
        Session.getInstance().refresh();
    }
}
