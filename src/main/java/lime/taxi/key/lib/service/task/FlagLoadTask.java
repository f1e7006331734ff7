package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;

public class FlagLoadTask implements Runnable
{
    public boolean result;

    @Override
    public void run()
    {
        // Reads the flag state once. Later changes are not reflected in result.
        this.result = Session.getInstance().getOrder().flagState.getState().isSet();
    }
}
