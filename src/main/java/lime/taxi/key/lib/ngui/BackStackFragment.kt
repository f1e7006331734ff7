/*
 * Hosts an AddressDescriptionFragment as a dialog over a blank layout. The dialog is shown from
 * onCreateView through the activity's fragment manager, and saveChanges is called on it in
 * onDestroyView. Work posted with post goes through runTask, and each finished task is handed to
 * the presenter before the base class handles it. reset pops the back stack.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.JvmStatic
import lime.taxi.key.id52.R

class BackStackFragment: BaseFragment() {

    lateinit var backStackTag : String

    /**
     * The presenter is linked through parent at construction, before onCreateView shows it.
     */
    private val presenter = AddressDescriptionFragment()
        init {
            presenter.parent = this
        }





    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frmblank,container,false)
        val args = arguments
        if (args!=null && args.containsKey("backstacktag")){
            // backStackTag is set only when the arguments hold this key; otherwise reading the
            // lateinit property throws.
            backStackTag = args.getString("backstacktag")!!
        }
        presenter.show(activity!!.supportFragmentManager, "frmFromPreBottom")

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter's dialog closes whenever this view is torn down.
        presenter.saveChanges()
    }

    fun post(task : Runnable)
    = runTask(task)

    override fun onTaskFinished(taskId: Int, task: Runnable) {
        presenter.onTaskResult(taskId,task)

        super.onTaskFinished(taskId, task)
    }

    fun reset() {
        popBackStack()

    }

    companion object {
        /**
         * Stores the tag under the same key that onCreateView reads.
         */
        @JvmStatic fun newInstance(backstackTag:String) : BackStackFragment{
            val f = BackStackFragment()
            val bundle = Bundle()
            bundle.putString("backstacktag", backstackTag)
            f.arguments = bundle
            return f
        }
    }


}
