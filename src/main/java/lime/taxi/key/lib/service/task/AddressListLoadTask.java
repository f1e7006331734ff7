/*
 * Runnable that loads the saved address history; after run(), lastAddresses holds the list
 * returned by the history manager instead of the initial empty list.
 */
package lime.taxi.key.lib.service.task;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager;

public class AddressListLoadTask implements Runnable
{
    public List<AddressHolder> lastAddresses = new ArrayList<AddressHolder>();

    @Override
    public void run()
    {
        lastAddresses = AddressHistoryManager.getInstance().loadHistory();
    }
}
