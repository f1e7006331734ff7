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
        // Polls without sleeping until an estimate cost appears or timeoutMs (10000 ms) passes.
        // timedOut tells the caller which happened.
        do {
            if (Session.getInstance().getOrder().estimate.getEstimation().getEstimCostInfo() != null) {
                timedOut = false;
                return;
            }
        } while (startTime + timeoutMs >= System.currentTimeMillis());
        this.timedOut = true;
    }
}
