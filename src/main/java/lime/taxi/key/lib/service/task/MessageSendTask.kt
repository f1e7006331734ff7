/*
 * Sends one message, with an optional title, for a reference id through Session, keeping the reply
 * in messageResult.
 */
package lime.taxi.key.lib.service.task

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces

class MessageSendTask(private val refId: String, private val title: String?, private val message: String) : Runnable {

    /**
     * Null until run has finished.
     */
    var messageResult : ParamRespSucces? = null
        private set

    override fun run() {
        messageResult = Session.getInstance().sendMessage(refId, title, message)
    }

}
