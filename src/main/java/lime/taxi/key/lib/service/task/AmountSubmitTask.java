/*
 * Runnable that submits a BigDecimal amount through the shared Session; run() stores the server's
 * success reply in response for the caller to read.
 */
package lime.taxi.key.lib.service.task;

import java.math.BigDecimal;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class AmountSubmitTask implements Runnable
{
    /** Ответ при успехе */
    public ParamRespSucces response;
    private BigDecimal amount;

    /**
     * create.
     * @param amount Запрос
     */
    public AmountSubmitTask(BigDecimal amount)
    {
        this.amount = amount;
    }

    @Override
    public void run()
    {
        this.response = Session.getInstance().submitAmount(amount);
    }
}
