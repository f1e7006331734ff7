/*
 * Fetches feedback for one reference id through Session into feedbackData.
 */
package lime.taxi.key.lib.service.task

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespFeedbackData

class FeedbackDataTask(private val refId: String) : Runnable {

    var feedbackData : ParamRespFeedbackData? = null
        private set

    override fun run() {
        // The !! makes run throw if the session returns null.
        feedbackData = Session.getInstance().getFeedbackData(refId)!!
    }

}
