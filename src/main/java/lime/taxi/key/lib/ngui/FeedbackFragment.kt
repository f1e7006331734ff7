/*
 * Shows the feedback screen for one finished order: the order's trip details plus either the
 * existing conversation with dispatchers or a list of feedback themes to start one. The order
 * travels as JSON in the fragment arguments; onCreateView decodes it and starts FeedbackDataTask,
 * and onTaskFinished stores the result and calls updateViews to fill the layout. All view lookups
 * go through progressTag, which caches views by id until onDestroyView clears the cache. Messages
 * are shown in a RecyclerView through FeedbackAdapter and MessageHolder, and theme or new-message
 * taps open FeedbackMessageFragment through the hosting frmRedirect activity.
 */
package lime.taxi.key.lib.ngui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.service.task.FeedbackDataTask
import lime.taxi.taxiclient.webAPIv2.FeedbackMessage
import lime.taxi.taxiclient.webAPIv2.FeedbackTheme
import lime.taxi.taxiclient.webAPIv2.ParamRespFeedbackData
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * Отображение обратной связи
 */
class FeedbackFragment : BaseFragment() {

    /**
     * Serializes the order with Jackson into the "orderInfo" argument; onCreateView reads the same
     * key back, so the two keys must stay equal.
     */
    companion object Companion {
        fun newInstance(orderInfo: ParamRespOrderInfo): FeedbackFragment {
            val bundle = Bundle()
            var mapper = ObjectMapper()
            val orderInfoString = mapper.writeValueAsString(orderInfo)
            bundle.putString("orderInfo", orderInfoString)
            val result = FeedbackFragment()
            result.arguments = bundle
            return result
        }
    }

    /**
     * Maps view ids to views found in the current view hierarchy; it is created lazily and emptied
     * in onDestroyView.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Assigned in onCreateView, before onViewCreated's click handlers and updateViews read it.
     */
    lateinit var orderInfo:ParamRespOrderInfo
    /**
     * Assigned only in onTaskFinished on success; updateViews and setupMessageList read it, so
     * they must not run before that.
     */
    lateinit var feedbackData:ParamRespFeedbackData


    /**
     * Decodes the order from the arguments and starts loading its feedback each time the view is
     * created; the screen is filled later in onTaskFinished.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View?
    {
        val root=inflater.inflate(R.layout.frmfeedback, container, false)

        val bundle = arguments!!
        var mapper = ObjectMapper()
        val orderInfoString = bundle.getString("orderInfo")
        orderInfo = mapper.readValue(orderInfoString, ParamRespOrderInfo::class.java)

        var refId = orderInfo.refId

        runTask(FeedbackDataTask(refId))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (progressTag(ViewIds.tvTitle) as TextView).text = getTitle()

        (progressTag(ViewIds.llBack) as LinearLayout).setOnClickListener {
            popBackStack()
        }

        (progressTag(ViewIds.cardView) as CardView).setOnClickListener {
            (addFragment(OrderInfoFragment.FACTORY.newInstance(orderInfo)))
        }

        (progressTag(ViewIds.btnNewMessage) as Button).setOnClickListener {
            // Opens a new message with no theme; the cast requires the hosting activity to be a
            // frmRedirect.
            val frmRedirect = activity!! as frmRedirect
            frmRedirect.showFragment(FeedbackMessageFragment.newInstance(orderInfo.refId, null))
        }
    }

    fun getTitle():String{
        return getString(R.string.menu_feedback)
    }

    @SuppressLint("ResourceType")
    private fun updateViews(){
        (progressTag(ViewIds.llTripRec) as LinearLayout).setVisibility(View.VISIBLE)

        // When the newest message came from a dispatcher the button reads as a reply; otherwise,
        // including an empty conversation, it reads as adding a message.
        if (feedbackData.messages.size > 0){
            var lastElement = feedbackData.messages.last()
            if (lastElement.isDispatcher){
                (progressTag(ViewIds.btnNewMessage) as Button).text = getString(R.string.frmfeedbackdialog_btn_answer)
            } else {
                (progressTag(ViewIds.btnNewMessage) as Button).text = getString(R.string.frmfeedbackdialog_btn_add)
            }
        } else {
            (progressTag(ViewIds.btnNewMessage) as Button).text = getString(R.string.frmfeedbackdialog_btn_add)
        }

        // An existing conversation hides the theme list; with no messages the themes are shown so
        // the user can pick a topic for the first message.
        if (feedbackData.messages.size > 0) {
            (progressTag(ViewIds.lvFeedbackThemes) as LinearLayout).setVisibility(View.GONE)
            (progressTag(ViewIds.llFeedbackDialog) as LinearLayout).setVisibility(View.VISIBLE)
            setupMessageList()
        } else {
            (progressTag(ViewIds.lvFeedbackThemes) as LinearLayout).setVisibility(View.VISIBLE)
            (progressTag(ViewIds.llFeedbackDialog) as LinearLayout).setVisibility(View.GONE)
            populateThemes()
        }

        (progressTag(ViewIds.tvTime) as TextView).text = formatters.dateFormat.format(orderInfo.endtime)

        // With no trip info the cost text is left as the layout provides it.
        val tripInfo = orderInfo.tripInfo
        if (tripInfo != null) {
            (progressTag(ViewIds.tvCost) as TextView).setText(
                getString(
                    R.string.cost_exact,
                    formatters.formatter.formatOne(tripInfo.cost)
                )
            )
        }

        (progressTag(ViewIds.tvTripStatus) as TextView).text = orderInfo.tripStatus

        (progressTag(ViewIds.llAddresses) as LinearLayout).removeAllViews()
        val addrString = StringBuilder()
        val addrList = orderInfo.addressList
        // Joins the addresses with arrows, e.g. "A", "B", "C" gives "A → B → C"; an empty list
        // runs no iterations and yields an empty string.
        for (idx in 0..addrList.size-1){
            val addr = addrList[idx]
            addrString.append(addr.address + (if (idx!=addrList.size-1) " → " else ""))
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.feedback_address_item, null, false)

        val context = context!!
        val attr = intArrayOf(android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, android.R.attr.selectableItemBackground)
        val typedArray = context.obtainStyledAttributes(null, attr, 0, 0)
        // Index 1 selects textColorSecondary from the attr array above, falling back to the Black
        // color resource when the attribute is missing.
        val color = typedArray.getColor(1, resources.getColor(R.color.Black))

        view.findViewById<ImageView>(ViewIds.ivPlaceIcon).setColorFilter(color, PorterDuff.Mode.SRC_IN)
        view.findViewById<TextView>(ViewIds.tvAddress).setText(addrString)
        (progressTag(ViewIds.llAddresses) as LinearLayout).addView(view)
    }

    private fun populateThemes(){
        (progressTag(ViewIds.lvFeedbackThemes) as LinearLayout).removeAllViews()

        val serviceLocator = getServiceLocator()
        val configHolder = serviceLocator.settings
        val currentConfig = configHolder.currentConfig
        // Each configured theme becomes a row tagged with its FeedbackTheme, and the click handler
        // reads the tag back to open a message on that theme.
        for (obj in currentConfig.feedbackThemeList){
            val widget = ListItemWidget(context, null)
            widget.setTag(obj)
            widget.setFirstLine(obj.title)
            widget.setChevronIcon(resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
            widget.setOnClickListener {
                val frmRedirect = activity!! as frmRedirect
                frmRedirect.showFragment(FeedbackMessageFragment.newInstance(orderInfo.refId, it.getTag() as FeedbackTheme))
            }
            (progressTag(ViewIds.lvFeedbackThemes) as LinearLayout).addView(widget)
            // A divider is added after every row, the last one included.
            val divider = activity!!.layoutInflater.inflate(R.layout.divider,
                (progressTag(ViewIds.lvFeedbackThemes) as LinearLayout), false)
            (progressTag(ViewIds.lvFeedbackThemes) as LinearLayout).addView(divider)
        }
    }

    /**
     * Installs a fresh adapter and a layout manager on every call; the reversed list and reverse
     * layout together put the newest message at the bottom.
     */
    private fun setupMessageList(){
        val adapter = FeedbackAdapter()
        (progressTag(ViewIds.recyclerView) as RecyclerView).adapter = adapter
        adapter.setMessages(feedbackData.messages)

        val layoutManager = LinearLayoutManager(context)
        (progressTag(ViewIds.recyclerView) as RecyclerView).layoutManager = layoutManager
        ((progressTag(ViewIds.recyclerView) as RecyclerView).layoutManager as LinearLayoutManager).setReverseLayout(true)
    }

    /**
     * A null result from the task hides the trip block and shows a common error dialog instead of
     * calling updateViews.
     */
    override fun onTaskFinished(taskId: Int, runnable: Runnable) {
        super.onTaskFinished(taskId, runnable)
        if (runnable is FeedbackDataTask){
            if (runnable.feedbackData != null){
                feedbackData = runnable.feedbackData!!
                updateViews()
            } else {
                (progressTag(ViewIds.llTripRec) as LinearLayout).setVisibility(View.GONE)
                DialogHelper.showMessageRes(activity, R.string.app_error_common)
            }
        }
    }

    /**
     * Cached views belong to the destroyed hierarchy, so the cache is cleared to stop progressTag
     * returning them for a recreated view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Returns a cached view or looks it up in the fragment's root view; returns null when there is
     * no view, without caching anything.
     */
    fun progressTag(id:Int): View? {
        if (viewCache==null)
            viewCache = HashMap()

        val v = viewCache!!.get(id)
        if (v!=null)
            return v
        var root = view
        if (root==null)
            return null

        val res = root.findViewById<View?>(id)
        // A null lookup result is stored too, but get returns null for it, so the lookup simply
        // repeats on the next call.
        viewCache!!.put(id, res)
        return res
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Keeps the messages newest-first so that, with the reverse layout, position 0 is drawn at the
     * bottom.
     */
    inner class FeedbackAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        private var messages: List<FeedbackMessage> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createMessageHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            return bindMessage(holder as MessageHolder, position)
        }

        fun setMessages(messages: List<FeedbackMessage>){
            // Example: [a, b, c] becomes [c, b, a], so c (newest) is position 0 and the screen
            // reads a, b, c top to bottom.
            this.messages = messages.reversed()
            notifyDataSetChanged()
        }

        fun getMessage(position: Int): FeedbackMessage {
            return messages[position]
        }

        fun createMessageHolder(parent: ViewGroup, viewType: Int): MessageHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.feedback_dialog_item_message, parent, false)
            return MessageHolder(view)
        }

        fun bindMessage(holder: MessageHolder, position: Int) {
            val message = getMessage(position)
            holder.bind(message)
        }

        override fun getItemCount(): Int {
            return messages.size
        }
    }

    inner class MessageHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        private val messageLayout = itemView.findViewById<LinearLayout>(R.id.llMessage)
        private val authorView = itemView.findViewById<TextView>(R.id.tvWhoWrite)
        private val messageView = itemView.findViewById<TextView>(R.id.tvMessage)
        private val dateView = itemView.findViewById<TextView>(R.id.tvDate)

        /**
         * Formats message timestamps as day.month.year hours:minutes, built once per holder.
         */
        private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")

        /**
         * Limits message text to four fifths of the display width, e.g. 1080 pixels gives 864; the
         * multiplication happens before the integer division.
         */
        init {
            val metrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(metrics)
            messageView.maxWidth = metrics.widthPixels * 4/5
        }

        fun bind(feedbackMessage: FeedbackMessage) {
            messageView.text = feedbackMessage.message
            dateView.text = dateFormat.format(Date(feedbackMessage.ts))
            val layoutParams = messageLayout.layoutParams as LinearLayout.LayoutParams
            // Dispatcher messages get a filled background and the employee label; client messages
            // get color 0, which is transparent, and the client label.
            if(feedbackMessage.isDispatcher) {
                messageLayout.setBackgroundColor(Color.parseColor("#E1E1E1"))
                authorView.text = getString(R.string.frmfeedbackdialog_write_employee)
            } else {
                messageLayout.setBackgroundColor(0)
                authorView.text = getString(R.string.frmfeedbackdialog_write_client)
            }
        }
    }
}
