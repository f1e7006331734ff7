package lime.taxi.key.lib.service.task;

import java.util.List;

import lime.taxi.key.lib.ngui.address.item.AddressRecord;
import lime.taxi.key.lib.service.GeoSearchClient;

public class StreetSearchTask implements Runnable
{
    /** список улиц, отвечающий запросу + общий ответ, возвращаем снаружи */
    public List<AddressRecord> results;
    /** Запрос на этот таск - заполнять снаруи */
    private final String query;

    /**
     * create.
     * @param query Запрос
     */
    public StreetSearchTask(String query)
    {
        this.query = query;
    }

    @Override
    public void run()
    {
        this.results = GeoSearchClient.Companion.getInstance().suggest(query);
    }
}
