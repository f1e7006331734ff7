/*
 * Fetches track data for one reference id through Session into trackData when run.
 */
package lime.taxi.key.lib.service.task

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespTrackData

class TrackDataTask(private val refId: String) : Runnable {

    /**
     * Null until run has finished.
     */
    var trackData : ParamRespTrackData? = null
        private set

    override fun run() {
        trackData = Session.getInstance().getTrackData(refId, null)
    }

}
