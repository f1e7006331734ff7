/*
 * Lists the nearest autos from the latest check-order response and lets the client pick one or
 * create an order for any auto. While resumed, a Handler loop asks for the order params again
 * every 6 seconds, and each ComposingOrderChangedEvent redraws the list from the composing order
 * data. Tapping an auto opens the confirm fragment. Tapping the last row starts a CreateOrderTask,
 * whose result is handled in onTaskFinished. That method also puts downloaded auto images into
 * rows that still show the same auto.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.map.DialogHelper;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.CreateOrderTask;
import lime.taxi.key.lib.service.task.ImageLoadTask;
import lime.taxi.taxiclient.webAPIv2.AutoInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespCreateOrder;
import lime.taxi.taxiclient.webAPIv2.ResponseErrorInfo;

/**
 * Lets the client choose one of the nearest autos for the order.
 */
public class NearestAutosFragment extends BaseFragment {
	private ComposingOrderData composingOrderData;
	private RecyclerView recyclerView;
	/**
	 * Snapshot taken when the view is created; the event handler reads the response from
	 * composingOrderData again instead.
	 */
	ParamRespCheckOrder checkOrderResponse;
	private AutoListAdapter adapter = new AutoListAdapter();
	/**
	 * Runs the periodic refresh on the main thread. Its pending posts are cleared on pause.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frmnearestautos2, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.lvNearestAutos);
		recyclerView.setVisibility(View.VISIBLE);
		recyclerView.setAdapter(adapter);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
		recyclerView.setLayoutManager(linearLayoutManager);

		composingOrderData = getServiceLocator().getAppState().COMPOSINGORDER.getComposingOrderData();
		checkOrderResponse = composingOrderData.getRespCheckOrder();
		if ((composingOrderData.getRespCheckOrder() != null) && (composingOrderData.getRespCheckOrder().getNearestAutos() != null)) {
			updateAutos(composingOrderData.getRespCheckOrder().getNearestAutos());
		}

		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		LinearLayout llBack = (LinearLayout) view.findViewById(R.id.llBack);
		tvTitle.setText(getTitle());
		llBack.setOnClickListener(v -> popBackStack());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAutos();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the 6-second loop while the fragment is not visible; onResume starts it again.
		handler.removeCallbacksAndMessages(null);
	}

	private void refreshAutos() {
		logger.trace();
		if (!isAdded()) return;
		// Clears any pending post first, so a call from onResume while a post is queued does not
		// start a second loop.
		handler.removeCallbacksAndMessages(null);
		// The result is not read here; the list is updated only in onEventMainThread.
		Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData().checkOrderParamsAsync();
		// re-check the order params every 6 seconds
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					refreshAutos();
				}
			}
		}, 6000);

	}

	public void onEventMainThread(final ComposingOrderData.ComposingOrderChangedEvent e) {
		// Without a check-order response the list keeps its current rows.
		if (composingOrderData.getRespCheckOrder() == null) {
			return;
		}
		updateAutos(composingOrderData.getRespCheckOrder().getNearestAutos());
	}

	private void updateAutos(final List<AutoInfo> autos) {
		if (composingOrderData.getEstimCostInfo() == null) {
			// no cost estimate yet - do not display anything
			return;
		}
		adapter.setAutos(autos);
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onTaskFinished(final int taskId, final Runnable task) {
		// Holders are recycled, so the image view may be showing a different auto by the time the
		// load finishes.
		if (task instanceof ImageLoadTask) {
			ImageLoadTask loadTask = (ImageLoadTask) task;
			int autoId = loadTask.getOrderId();

			WeakReference<ImageView> imageViewRef = loadTask.getImageViewRef();
			if (imageViewRef != null && imageViewRef.get() != null) {
				ImageView imageView = imageViewRef.get();
				Object boundId = imageView.getTag(R.id.ivAuto);
				byte[] pict = (byte[]) getServiceLocator().getAutoImages().get(autoId);
				// The image is set only if it is cached and the view's tag still holds this auto's
				// id. For example, a load for auto 7 that finishes after the row was rebound to
				// auto 9 is skipped.
				if (pict != null && boundId instanceof Number && ((Number) boundId).intValue() == autoId) {
					imageView.setImageBitmap(Session.decodeBitmap(pict));
				}
			}
		}
		if (task instanceof CreateOrderTask) {
			final ParamRespCreateOrder resp = ((CreateOrderTask) task).createOrderResult;
			// A missing response or a missing check-order part shows the common error message.
			if (resp == null || resp.getRespCheckOrder() == null) {
				DialogHelper.showMessage(getActivity(), getResources().getString(R.string.app_error_common));
			} else {
				// Only the first error is used. Code "04" leads to the cost-change confirmation,
				// and any other code shows the error's title and message.
				if (resp.getRespCheckOrder() != null && !resp.getRespCheckOrder().getResponseErrorInfoList().isEmpty()) {
					final ResponseErrorInfo info = (ResponseErrorInfo) resp.getRespCheckOrder().getResponseErrorInfoList().get(0);
					if (info.getCode().equals("04")) {
						confirmCostChange();
					} else {
						DialogHelper.showErrorDialog(getActivity(), info.getTitle(), info.getMessage());
					}
				}
			}
		}
		super.onTaskFinished(taskId, task);
	}

	/**
	 * Does nothing when there is no last shown cost. On confirmation the new cost is stored as the
	 * last shown cost and the order is created again.
	 */
	private void confirmCostChange() {
		ComposingOrderData data = Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData();
		Pair<Double, String> pair = data.getLastShowedCostData(getContext(), formatters.formatter);
		if (pair == null) {
			return;
		}
		DialogHelper.showCostChangeDialog(getContext(), data, pair.getSecond(), (dialogInterface, i) -> {
			data.setLastShowedCost(pair.getFirst());
			tryCreateOrder();
		});
	}

	public String getTitle() {
		return getString(R.string.frmsearchingforautochoose_title);
	}

	/**
	 * Rows: an info header, one row per auto, an info row, and the auto search stub last.
	 */
	public class AutoListAdapter extends RecyclerView.Adapter {

		private List<AutoInfo> autos = new ArrayList<>();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			bindItem((BaseViewHolder) holder, position);
		}

		private AutoListAdapter() {
			setHasStableIds(true);
		}

		public AutoInfo getAuto(final int position) {
			return autos.get(position);
		}

		public BaseViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
			View v;
			BaseViewHolder viewHolder;

			switch (viewType) {
				case 0: // auto view
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.autoinfo_auto, parent, false);
					viewHolder = new AutoViewHolder(v, viewType);
					break;

				case 1: // auto search view
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.autoinfo_auto_search, parent, false);
					viewHolder = new EmptyViewHolder(v, viewType);
					break;

				case 2: // info view
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.autoinfo_information, parent, false);
					viewHolder = new InfoViewHolder(v, viewType);
					break;

				default:
					viewHolder = null;
			}
			return viewHolder;
		}

		@Override
		public int getItemViewType(final int position) {
			// With 2 autos the count is 5: position 0 is info, 1 and 2 are autos, 3 is info and 4
			// is the stub. With no autos the count is 3: info, info, stub.
			if (position == getItemCount() - 1) {
				// last row: auto search stub
				return 1;
			} else if (position == 0 || position == getItemCount() - 2) {
				// first row and the row before the stub: info rows
				return 2;
			} else {
				return 0;
			}
		}

		public void bindItem(final BaseViewHolder holder, final int position) {
			// Binding holds the adapter's lock.
			synchronized (this) {
				if (holder instanceof InfoViewHolder) {
					InfoViewHolder itemHolder = (InfoViewHolder) holder;
					if (position == 0) {
						// The header text depends on whether any autos are listed.
						if (autos != null && autos.size() > 0) {
							itemHolder.bindText(getResources().getString(R.string.frmsearchingforautochoose_header_list_if_no_empty));
						} else {
							itemHolder.bindText(getResources().getString(R.string.frmsearchingforautochoose_header_list_if_empty));
						}
					} else {
						itemHolder.bindText(getResources().getString(R.string.frmsearchingforautochoose_offer_auto_search));
					}
				}
				if (holder instanceof AutoViewHolder) {
					AutoViewHolder viewHolder = (AutoViewHolder) holder;
					// Auto rows start at position 1, so position p shows auto p − 1.
					viewHolder.bind(getAuto(position - 1)); // 1st row is info view and autos started from second row
				}
			}
		}

		@Override
		public long getItemId(final int position) {
			// Stable ids are enabled, so auto rows use the auto's idx and the three fixed rows use
			// their own negative constants.
			if (getItemViewType(position) == 0) {
				return getAuto(position - 1).getIdx(); // - 1th, cause 1st row is not auto but info for 1st row
			} else if (position == getItemCount() - 1) {
				return -99L; // stub search
			} else if (position == 0) {
				return -98L;
			} else {
				return -97L;
			}
		}

		@Override
		public int getItemCount() {
			// A null list still gives the header, the info row and the stub.
			if (autos == null) {
				return 3; // header, info row and auto search stub
			}
			return autos.size() + 3; // header + autos + info row + auto search stub
		}

		public void setAutos(final List<AutoInfo> newAutos) {
			// Only the reference is replaced; the caller must notify the adapter, as updateAutos
			// does.
			autos = newAutos;
		}
	}

	abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		/**
		 * The view type is accepted but not used by the base holder.
		 */
		BaseViewHolder(final View itemView, final int viewType) {
			super(itemView);
		}
	}

	class AutoViewHolder extends BaseViewHolder {
		private ImageView autoImage;
		private View itemView;
		private TextView infoText2;
		private TextView distanceText;
		private AutoInfo autoInfo;
		private Context context;

		public AutoViewHolder(final View itemView, final int viewType) {
			super(itemView, viewType);
			this.itemView = itemView;
			context = itemView.getContext();
			infoText2 = (TextView) itemView.findViewById(R.id.tvAutoInfo);
			distanceText = (TextView) itemView.findViewById(R.id.tvDistance);
			autoImage = (ImageView) itemView.findViewById(R.id.ivAuto);
			itemView.setOnClickListener(this);
			itemView.setTag(this);
		}

		@Override
		public void onClick(final View v) {
			logger.trace();
			// Uses the auto from the most recent bind of this holder.
			logger.log("frmSearchForAutoChoose tryCreateOrderOnServerToAuto - " + autoInfo.getIdx());
			frmSearchingForAutoChooseConfirm fragment = frmSearchingForAutoChooseConfirm.newInstance(autoInfo);
			addFragmentWithTag(fragment, frmSearchingForAutoChooseConfirm.backStackName, true);
		}

		public void bind(final AutoInfo autoInfo) {
			this.autoInfo = autoInfo;
			// The tag lets onTaskFinished check that a finished image load still matches this row.
			autoImage.setTag(R.id.ivAuto, autoInfo.getIdx());
			infoText2.setTextColor(getResources().getColor(R.color.theme_text_primary));
			infoText2.setText(AutoInfoFormatter.formatShortDescription(autoInfo));
			AutoInfoFormatter.bindRating(itemView, autoInfo);
			distanceText.setText(getString(R.string.autochoose_distance_tmpl, autoInfo.getDistance()));
			boolean exists = false;
			// attempt to load auto image
			{
				// A cached image is decoded and shown. A cache miss queues an ImageLoadTask, and
				// the car stub stays in place until onTaskFinished sets the image.
				byte[] pict = (byte[]) getServiceLocator().getAutoImages().get(autoInfo.getIdx());
				if (pict != null) {
					Bitmap bitmap = Session.decodeBitmap(pict);
					if (bitmap != null) {
						autoImage.setImageBitmap(bitmap);
						exists = true;
					}
				} else {
					enqueueTask(new ImageLoadTask(autoInfo.getIdx(), autoImage, 1));
				}
			}
			// Also covers cached bytes that fail to decode, which show the stub.
			if (!exists) {
				autoImage.setImageDrawable(getResources().getDrawable(R.drawable.carstub));
			}
		}

	}

	class EmptyViewHolder extends BaseViewHolder {

		public EmptyViewHolder(final View itemView, final int viewType) {
			super(itemView, viewType);
			itemView.setOnClickListener(this);
			itemView.setTag(this);
		}

		@Override
		public void onClick(final View v) {
			// The stub row creates the order through the same path that the cost-change
			// confirmation uses.
			tryCreateOrder();
		}
	}

	public class InfoViewHolder extends BaseViewHolder {
		private TextView infoText;

		public InfoViewHolder(final View itemView, final int viewType) {
			super(itemView, viewType);
			infoText = (TextView) itemView.findViewById(R.id.tvInfo);
			itemView.setOnClickListener(this);
			itemView.setTag(this);
		}

		public void bindText(final String text) {
			infoText.setText(text);
		}

		@Override
		public void onClick(final View v) {
		}
	}

	private void tryCreateOrder() {
		logger.trace();
		logger.log("frmSearchForAutoChoose tryCreateOrderOnServer");
		// Clears the target auto id before the CreateOrderTask is started.
		composingOrderData.setToAutoId(null);
		runTask(new CreateOrderTask(composingOrderData));
	}


}
