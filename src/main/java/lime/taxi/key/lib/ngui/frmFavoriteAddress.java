/*
 * A fragment that lists favourite addresses loaded by AddressListLoadTask. It keeps only entries
 * marked selected and always pins home and work, or placeholders for them, as the first two rows.
 * Adding or editing opens the address search fragment through addressStore, and the comment held
 * in the store carries the label being edited. The static pendingDialog survives this fragment's
 * view, so a recreated view reopens the search, using the stored comment, until onDestroyView
 * clears the field. A context menu offers edit for home and work entries and delete for real
 * entries.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import de.greenrobot.event.EventBus;

import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.AddressItem;
import lime.taxi.key.lib.ngui.address.NullAddress;
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager;
import lime.taxi.key.lib.ngui.address.source.AddressSource;
import lime.taxi.key.lib.ngui.address.suggest.AddressAdapter;
import lime.taxi.key.lib.ngui.suggest.IdentSearchMode;
import lime.taxi.key.lib.service.task.AddressListLoadTask;
import lime.taxi.key.lib.utils.AddressUtils;

public class frmFavoriteAddress extends BaseFragment {

  @BindView(R.id.favoriteAddressList)
  ListView lvFavoriteAddresses;
  @BindView(R.id.tvEmpty)
  TextView tvEmpty;
  @BindView(R.id.tvTitle)
  TextView tvTitle;
  @BindView(R.id.llBack)
  LinearLayout llBack;



  private AddressAdapter adapter;
  private AddressSource addressStore;
  /**
   * Static, so it outlives the fragment instance. Only whether it is null is read here.
   */
  public static Position pendingDialog;
  /**
   * Only reset here; when code elsewhere sets it true, the next onDestroyView keeps pendingDialog.
   */
  public static boolean keepState = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.frmfavoriteaddress, container, false);
    ButterKnife.bind(this, root);
    addressStore = getServiceLocator().getSettings().getAddressProvider();
    adapter = new AddressAdapter(getContext());
    lvFavoriteAddresses.setAdapter(adapter);
    registerForContextMenu(lvFavoriteAddresses);

    tvTitle.setText(getTitleText());

    llBack.setOnClickListener(v -> popBackStack());
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Drops any sticky ChoosedAddressEvent still held by EventBus when this view is created.
    OrderAddressFragment.ChoosedAddressEvent choosedAddressEvent = EventBus.getDefault().getStickyEvent(OrderAddressFragment.ChoosedAddressEvent.class);
    if (choosedAddressEvent != null) {
      EventBus.getDefault().removeStickyEvent(choosedAddressEvent);
    }
    if (pendingDialog != null) {
      // Reopens the search with the comment already in the store rather than clearing it.
      addFavorite(addressStore.getComment());
    }

  }



  public String getTitleText() {
    return getString(R.string.address_favorite);
  }

  @Override
  public void onResume() {
    super.onResume();
    reloadAddresses();
  }

  /**
   * Any AddressChoiceHolder event delivered on the main thread refreshes the list.
   */
  public void onEventMainThread(AddressChoiceHolder event) {
    reloadAddresses();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position;
    // position indexes the adapter's list, which showAddresses fills with home and work first.
    AddressHolder item = adapter.getAddresses().get(position);
    getActivity().getMenuInflater().inflate(R.menu.menu_context_pre, menu);
    menu.findItem(R.id.menu_pre_delete).setVisible(false);
    // Edit is made visible only for a real, not placeholder, address titled as home or work.
    if ((AddressUtils.isHome(item.toDisplayAddress().getTitle()) ||
            AddressUtils.isWork(item.toDisplayAddress().getTitle())) &&
            !(item.getAddress() instanceof NullAddress)) {
      menu.findItem(R.id.menu_pre_edit).setVisible(true);
    }
    if (!(item.getAddress() instanceof NullAddress)) {
      if (info.targetView instanceof ListItemWidget) {
        menu.findItem(R.id.menu_pre_favorite_delete).setVisible(true);
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Items not raised from the list's context menu carry no AdapterContextMenuInfo.
    if (info == null) return super.onContextItemSelected(item);
    int position = info.position;
    AddressHolder addressItem = adapter.getAddresses().get(position);
    if (item.getItemId() == R.id.menu_pre_favorite_delete) {
      deleteAddress(addressItem.getAddress());
    }
    if (item.getItemId() == R.id.menu_pre_edit) {
      editAddress(addressItem.getAddress());
      // Runs after editAddress has started the search, overwriting the comment it set from the
      // title with the entry's label.
      addressStore.setComment(addressItem.getLabel());
      AddressHistoryManager.getInstance().deleteHistory(addressItem);
    }
    return super.onContextItemSelected(item);
  }

  @OnClick(R.id.btnAdd)
  void onAddClick() {
    addFavorite(null);

  }

  private void addFavorite(String comment) {
    // Marks an add or edit as in progress so that a recreated view reopens the search.
    pendingDialog = new Position(-1);
    // A null comment means a fresh add, so the store's address is cleared. Otherwise the comment
    // is kept for the search.
    if (comment == null) {
      addressStore.clearAddress();
    } else {
      addressStore.setComment(comment);
    }
    addFragmentDefault(addressStore.search(
            "favorite_address",
            new IdentSearchMode("ident_favorite")));
  }

  private void reloadAddresses() {
    enqueueTask(new AddressListLoadTask());
  }

  @Override
  protected void onTaskFinished(int taskId, Runnable task) {

    if (task instanceof AddressListLoadTask) {
      showAddresses(((AddressListLoadTask) task).lastAddresses);
    }
    super.onTaskFinished(taskId, task);
  }

  private void deleteAddress(AbstractAddress addressToRemove) {
    AddressHistoryManager.getInstance().deleteHistory(new AddressHolder(addressToRemove));
    AddressHistoryManager.getInstance().saveHistory(new AddressHolder(addressToRemove));
    // The list refreshes asynchronously when AddressListLoadTask finishes in onTaskFinished.
    reloadAddresses();
  }


  /**
   * Rewrites the adapter's own list in place: only entries whose display item is selected are
   * kept, each rewrapped with its label and both flags false. Pinned rows are then inserted before
   * the adapter is notified.
   */
  private void showAddresses(List<AddressHolder> addressHolders) {
    List<AddressHolder> addresses = adapter.getAddresses();
    addresses.clear();
    for (AddressHolder address : addressHolders) {
      if (address.toDisplayAddress().isSelected()) {
        addresses.add(new AddressHolder(address.getAddress(), address.getLabel(), false, false));
      }
    }
    addresses = addPinnedAddresses(addresses);
    adapter.notifyDataSetChanged();
    if (addresses.size() > 0) tvEmpty.setVisibility(View.GONE);
    else tvEmpty.setVisibility(View.VISIBLE);
  }


  private void editAddress(AbstractAddress address) {
    AddressItem addressItem = address.toAddressItem();
    String previousIdentifier = addressItem.getTitle();

    // The search is opened with the item's title as comment; editing a placeholder therefore
    // starts with the placeholder's title.
    addFavorite(address.toAddressItem().getTitle());


  }

  @SuppressWarnings("ConstantConditions")
  @OnItemClick(R.id.favoriteAddressList)
  public void onAddressItemClick(AdapterView<?> parent, View view, int position, long id) {
    AddressHolder addressItem = (AddressHolder) parent.getAdapter().getItem(position);
    AbstractAddress address = addressItem.getAddress();
    // Tapping a placeholder row starts filling it in. Tapping a real address opens its context
    // menu.
    if (address instanceof NullAddress) {
      editAddress(address);
    } else {
      getActivity().openContextMenu(view);
    }
  }

  // keeps the home and work entries at the top of the list, with placeholders when they are not set
  private List<AddressHolder> addPinnedAddresses(List<AddressHolder> addresses) {
    // A placeholder holder whose display item always shows the house description as its title,
    // whatever the wrapped address says.
    AddressHolder home = new AddressHolder(createPinnedAddress(getString(R.string.addr_descr_house),
            getString(R.string.addr_descr_house_add))) {
      @Override
      public AddressItem toDisplayAddress() {
        return new AddressItem(getAddress().toAddressItem(), false, false, frmFavoriteAddress.this.getString(R.string.addr_descr_house));
      }
    };
    AddressHolder work = new AddressHolder(createPinnedAddress(getString(R.string.addr_descr_work),
            getString(R.string.addr_descr_work_add))) {
      @Override
      public AddressItem toDisplayAddress() {
        return new AddressItem(getAddress().toAddressItem(), false, false, frmFavoriteAddress.this.getString(R.string.addr_descr_work));
      }
    };
    // If several entries look like home, the last one wins; the same applies to work on the next
    // loop.
    for (AddressHolder address : addresses)
      if (AddressUtils.isHome(address.toDisplayAddress().getTitle())) home = address;
    for (AddressHolder address : addresses)
      if (AddressUtils.isWork(address.toDisplayAddress().getTitle())) work = address;
    // Example: [Home, X, Work] becomes [Home, Work, X]. With no home entry, the placeholder is
    // inserted at index 0 and the list grows by one.
    addresses.remove(home);
    addresses.add(0, home);
    addresses.remove(work);
    addresses.add(1, work);
    return addresses;
  }

  /**
   * Builds a NullAddress whose item shows the given title and details, with an icon picked from
   * the title and empty strings for the two remaining fields.
   */
  private AbstractAddress createPinnedAddress(final String title, final String details) {
    return new NullAddress() {
      @Override
      public AddressItem toAddressItem() {
        return new AddressItem(getIconResource(), title, details, "", "");
      }

      private Integer getIconResource() {
        // Work is tested before home, so a title matching both gets the work icon.
        if (AddressUtils.isWork(title)) return R.drawable.ic_work_grey600_24dp;
        if (AddressUtils.isHome(title)) return R.drawable.ic_home_grey600_24dp;
        return R.drawable.ic_place_grey600_24dp;
      }
    };
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unless keepState was set, a view destroyed with no pending add forgets the in-progress
    // search.
    if (!keepState) {
      pendingDialog = null;
    }
    keepState = false;
  }

  public static frmFavoriteAddress newInstance() {
    return new frmFavoriteAddress();
  }


}
