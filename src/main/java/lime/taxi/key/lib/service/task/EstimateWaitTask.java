package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;

public class EstimateWaitTask implements Runnable
{
    public boolean timedOut = false;
    /** максимальное время ожидания расчет таски в мс */
    private static int timeoutMs = 10000;

    @Override
    public void run()
    {
        final long startTime = System.currentTimeMillis();
        // Polls every 100 ms until an estimate cost appears or timeoutMs (10000 ms) passes.
        // timedOut tells the caller which happened.
        do {
            if (Session.getInstance().getAppState().COMPOSINGORDER.getEstimCostInfo() != null) {
                timedOut = false;
                return;
            }
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        } while (startTime + timeoutMs >= System.currentTimeMillis());
        this.timedOut = true;
    }
}
