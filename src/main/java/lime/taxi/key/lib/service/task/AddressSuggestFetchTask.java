package lime.taxi.key.lib.service.task;

import java.util.List;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdr;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;

public class AddressSuggestFetchTask implements Runnable
{
    /** запрос на этот таск - заполнять снаружи */
    private ParamReqSuggestAdr requset;
    /** Список записей, возвращаем снаружи */
    public List<RespAddressInfo> results;

    /**
     * create.
     * @param request Запрос
     */
    public AddressSuggestFetchTask(ParamReqSuggestAdr request)
    {
        this.requset = request;
    }

    @Override
    public void run()
    {
        this.results = Session.getInstance().suggestAddresses(requset);
    }
}
