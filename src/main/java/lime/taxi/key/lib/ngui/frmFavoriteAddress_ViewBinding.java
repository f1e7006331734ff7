/*
 * Binds frmFavoriteAddress's views. The list view serves both as the lvFavoriteAddresses field and
 * as the source of item clicks routed to onAddressItemClick. The remaining text and layout fields
 * are filled, and the add button is wired to onAddClick through a debouncing listener. unbind
 * nulls the fields, removes both listeners and may run only once.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmFavoriteAddress_ViewBinding implements Unbinder {
  private frmFavoriteAddress target;

  private View favoriteAddressListView;

  private View btnAddView;

  public frmFavoriteAddress_ViewBinding(final frmFavoriteAddress target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, so its description names both for
    // the error message.
    view = Utils.findRequiredView(source, R.id.favoriteAddressList, "field 'lvFavoriteAddresses' and method 'onAddressItemClick'");
    // castView checks that the found view is a ListView before storing it.
    target.lvFavoriteAddresses = Utils.castView(view, R.id.favoriteAddressList, "field 'lvFavoriteAddresses'", ListView.class);
    favoriteAddressListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onAddressItemClick(parent, itemView, position, id);
      }
    });
    target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tvEmpty, "field 'tvEmpty'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.llBack, "field 'llBack'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnAdd, "method 'onAddClick'");
    btnAddView = view;
    // The debouncing listener drops a second tap that comes too quickly, so one tap starts only
    // one add flow.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddClick();
      }
    });
  }

  @Override
  public void unbind() {
    frmFavoriteAddress target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvFavoriteAddresses = null;
    target.tvEmpty = null;
    target.tvTitle = null;
    target.llBack = null;

    ((AdapterView<?>) favoriteAddressListView).setOnItemClickListener(null);
    favoriteAddressListView = null;
    btnAddView.setOnClickListener(null);
    btnAddView = null;
  }
}
