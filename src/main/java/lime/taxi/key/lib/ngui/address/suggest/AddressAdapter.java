/*
 * List adapter over AddressHolder entries. Items live in one list exposed by getAddresses, list
 * positions double as item ids, and ListItemWidget builds each row from the holder's display form.
 */
package lime.taxi.key.lib.ngui.address.suggest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.ListItemWidget;
import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.NullAddress;

public class AddressAdapter extends BaseAdapter {

    private List<AddressHolder> addresses;
    private Context context;

    public AddressAdapter(Context context){
        addresses = new ArrayList<>();
        this.context=context;
    }


    public AddressHolder getAddress(int i) {
        return addresses.get(i);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return getAddress(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AddressHolder ad = getAddress(i);
        // Only NullAddress rows are passed the recycled view through obtain; every other row is
        // built through create without it.
        if (ad.getAddress() instanceof NullAddress) {
            return ListItemWidget.obtain(context, ad.toDisplayAddress(), view);
        } else {
            return ListItemWidget.create(context, ad.toDisplayAddress());
        }
    }

    /**
     * Returns the backing list itself, so edits change what the adapter reports; attached views
     * refresh only after notifyDataSetChanged.
     */
    public List<AddressHolder> getAddresses() {
        return addresses;
    }
}
