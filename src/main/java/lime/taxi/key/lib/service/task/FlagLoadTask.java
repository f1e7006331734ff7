package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;

public class FlagLoadTask implements Runnable
{
    public boolean result;

    @Override
    public void run()
    {
        // Reads once whether a config is loaded. Later changes are not reflected in result.
        this.result = Session.getInstance().getSettings().getCurrentConfig() != Settings.NullConfig;
    }
}
