package lime.taxi.key.lib.service.task;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.address.item.AddressEntry;
import lime.taxi.key.lib.service.GoogleAddressService;

public class AddressSearchTask2 implements Runnable
{
    /** список улиц, отвечающий запросу + общий ответ, возвращаем снаружи */
    private List<AddressEntry> results = new ArrayList<AddressEntry>();
    /** Запрос на этот таск - заполнять снаруи */
    private String query;

    /**
     * create.
     * @param query Запрос
     */
    public AddressSearchTask2(String query)
    {
        this.query = query;
    }

    @Override
    public void run()
    {
        // Replaces the list with the client's reply instead of filling the initial instance.
        this.results = GoogleAddressService.Companion.getInstance().suggestPlaces(query);
    }

    /**
     * get Res.
     * @return resutls
     */
    public List<AddressEntry> getResults()
    {
        return results;
    }
}
