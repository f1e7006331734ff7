/*
 * Shows an alternative order option with its cost, tariff and how its price compares to the
 * current estimate, and lets the user accept or decline it. ButterKnife binds the layout views,
 * which are then filled from the session's order info, and fields with empty text are hidden.
 * Accepting submits the shown alternative cost in a background AmountSubmitTask. After that,
 * onTaskDone either starts a ServiceRefreshTask and closes with result 2 when it finishes, or
 * closes with result 3 and an error message extra. Declining closes with result 3 and no extras.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import java.math.BigDecimal
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.BaseActivity
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AmountSubmitTask
import lime.taxi.key.lib.service.task.ServiceRefreshTask

class frmAlternateOption : BaseActivity()
{
    @BindView(R.id.tvTitle)
    lateinit var tvTitle: TextView
    @BindView(R.id.tvAlterOptionUserInfo)
    lateinit var alterOptionUserInfo: TextView
    @BindView(R.id.tvPriceUp)
    lateinit var tvPriceUp: TextView
    @BindView(R.id.tvPriceUpInfo)
    lateinit var tvPriceUpInfo: TextView
    @BindView(R.id.tvTariffname)
    lateinit var tvTariffname: TextView
    @BindView(R.id.tvOptiondescruser)
    lateinit var tvOptiondescruser: TextView
    @BindView(R.id.btnOK)
    lateinit var btnOK: Button
    @BindView(R.id.btnCancel)
    lateinit var btnCancel: Button
    @BindView(R.id.llDetail)
    lateinit var llDetail: LinearLayout
    @BindView(R.id.llOtherInfo)
    lateinit var llOtherInfo: LinearLayout
    @BindView(R.id.llPriceUp)
    lateinit var llPriceUp: LinearLayout
    /**
     * Set only when the order has an alternative cost, and the OK button checks isInitialized and
     * does nothing otherwise.
     */
    private lateinit var lastShowedCost: BigDecimal
    private val session = Session.getInstance()


    protected override fun onCreate(savedInstanceState: Bundle?)
    {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmalternateoption)
        ButterKnife.bind(this, this)

        val orderInfo = session.appState.displayDataIfCorrectState

        val alterEstimCostInfo = orderInfo.alterEstimCostInfo
        if (alterEstimCostInfo != null)
        {
            val cost = alterEstimCostInfo.cost
            // The exact amount displayed here is what AmountSubmitTask later submits.
            lastShowedCost = BigDecimal.valueOf(cost)

            var priceUpInfo = ""
            var percentDelta = ""

            val estimCostInfo = orderInfo.estimCostInfo

            val addrCount = orderInfo.addressList.size

            // The price comparison is built only with more than one address, and with one or none
            // both strings stay empty, so the price row is hidden below.
            if (addrCount > 1)
            {
                // The caption wording depends on whether the current cost is fixed or an estimate.
                if (estimCostInfo!!.isFixedCost)
                    priceUpInfo = getString(R.string.cost_exact_caption_alternate)
                else
                    priceUpInfo = getString(R.string.cost_estimate_caption_alternate)


                val formatters = session.settings.formatters

                val estCost = alterEstimCostInfo.cost
                // The cost difference relative to the estimated cost, as a percentage. Example: 250
                // against 200 gives 25% and a "+" prefix; zero or less gets no prefix.
                val delta = estCost - estimCostInfo.cost
                val prefix = if (delta > 0) "+" else ""
                // percentFormat receives the ratio, such as 0.25, not a value already multiplied
                // by 100.
                percentDelta = prefix + formatters.percentFormat.format(delta / estimCostInfo.cost)
            }

            tvTitle.text = alterEstimCostInfo.optionname


            // This text comes from the current estimate, not from the alternative.
            if (!TextUtils.isEmpty(estimCostInfo!!.alterOptionUserInfo))
                alterOptionUserInfo.text = estimCostInfo.alterOptionUserInfo
            else
                alterOptionUserInfo.visibility = View.GONE

            if (!TextUtils.isEmpty(alterEstimCostInfo.optiondescruser))
                tvOptiondescruser.text = alterEstimCostInfo.optiondescruser
            else
                tvOptiondescruser.visibility = View.GONE



            // The row shows only when both the caption and the percentage are non-empty.
            if (!TextUtils.isEmpty(priceUpInfo) && !TextUtils.isEmpty(percentDelta))
            {
                tvPriceUpInfo.text = priceUpInfo
                tvPriceUp.text = percentDelta
            }
            else
                llPriceUp.visibility = View.GONE




            if (!TextUtils.isEmpty(alterEstimCostInfo.tariffname))
                tvTariffname.text = alterEstimCostInfo.tariffname
            else
                tvTariffname.visibility = View.GONE

        }
        // Extra info starts hidden, and tapping the detail row reveals it while hiding the row
        // itself.
        llOtherInfo.visibility = View.GONE
        llDetail.setOnClickListener(View.OnClickListener {
            llOtherInfo.visibility = View.VISIBLE
            llDetail.visibility = View.INVISIBLE
        })


        btnOK.setOnClickListener(View.OnClickListener {
            if (::lastShowedCost.isInitialized)
                runInBackground(AmountSubmitTask(lastShowedCost))
        })
        btnCancel.setOnClickListener(View.OnClickListener {
            // Result 3 here carries no intent, unlike the failure path in onTaskDone, which
            // attaches change_order_error.
            setResult(3)
            finish()
        })

        service.reportShowForm()
    }

    override fun onTaskDone(taskId: Int, task: Runnable)
    {
        if (task is AmountSubmitTask)
        {
            val returnIntent = Intent()
            val response = task.response
            // A null response counts as a generic error, and its text goes both into the result
            // extra and to the service report.
            if (response == null)
            {
                returnIntent.putExtra("change_order_error", getString(R.string.app_error_common))
                service.reportActivateError(getString(R.string.app_error_common))
            }
            else
            {
                // On success the activity stays open until the refresh completes, and the early
                // return skips the finish below so that the ServiceRefreshTask branch sets result
                // 2.
                if (response.isSuccess)
                {
                    runInBackground(ServiceRefreshTask())
                    service.reportActivate()
                    return
                }
                returnIntent.putExtra("change_order_error", response.msg)
                service.reportActivateError(response.msg)
            }
            setResult(3, returnIntent)
            finish()
        }

        // Reached after the successful submit above, and result 2 signals that the alternative was
        // accepted and the state refreshed.
        if (task is ServiceRefreshTask)
        {
            setResult(2)
            finish()
        }

        // The base class still receives every finished task, including after finish() was called
        // above.
        super.onTaskDone(taskId, task)
    }

    companion object {
        /** The offer of the order refId; autoOpen: opened by the app itself, not by a tap. */
        fun newIntent(context: Context, refId: String, autoOpen: Boolean): Intent =
                Intent(context, frmAlternateOption::class.java).putExtra("refId", refId).putExtra("autoOpen", autoOpen)
    }
}
