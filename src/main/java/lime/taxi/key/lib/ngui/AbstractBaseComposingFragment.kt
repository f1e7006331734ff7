/*
 * Drives back navigation through the order-composing steps. On back, the shared order composer
 * names the step before this fragment, and the hosting activity reopens that step for the current
 * order's refid. With no previous step, back only closes the flow when the content container holds
 * a frmFromMap. Each view creation reports this fragment to the composer through onStepShown.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.View
import lime.taxi.key.id52.R
import lime.taxi.key.lib.service.orders.state.AddressStep
import lime.taxi.key.lib.service.orders.state.MainStep
import lime.taxi.key.lib.service.orders.state.OptionsStep
import lime.taxi.key.lib.service.orders.state.TariffStep

abstract class AbstractBaseComposingFragment : AbstractBaseFragment() {
    private val abstractHolder = services.orderComposer()

    override fun canGoBack(): Boolean {
        val fragment = this
        val activity = fragment.activity as frmRedirect
        val refId = abstractHolder.currentOrder().refid
        val pat = abstractHolder.previousStep(fragment)

        // No previous step: the draft is reset and the activity finished only for a frmFromMap in
        // the content container; any other case, or a detached fragment, falls back to the default
        // handling.
        if (pat == null) {
            val activity = fragment.activity
            if (activity == null) return super.canGoBack()

            val newFragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_content)
            if (newFragment is frmFromMap) {
                services.orders().resetDraft()
                activity.finish()
                return true
            }

            return super.canGoBack()
        }

        when (pat) {
            is MainStep -> activity.showMainStep(refId)
            is TariffStep -> activity.showTariffStep(refId)
            is OptionsStep -> activity.showOptionsStep(refId)
            is AddressStep -> activity.showAddressStep(refId, pat.pointIndex())
        }
        // Returning true consumes the back press; for AddressStep, pointIndex reopens the matching
        // address point.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        abstractHolder.onStepShown(this)
    }
}
