package lime.taxi.key.lib.service;

import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import lime.taxi.key.lib.ngui.frmFcmMessage;
import lime.taxi.key.lib.service.state.ActiveOrderState;
import lime.taxi.key.lib.service.state.AppState;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;

/**
 * Normal messages open frmFcmMessage. Messages with payloadtype 3 instead update the order being
 * tracked.
 */
public class LimeFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("LimeFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("LimeFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            logShortLivedTaskDone();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("LimeFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // payload type 3 carries order info that updates the current order instead of opening a screen
        boolean phase2 = false;

        Intent intent = new Intent();

        intent.setClass(this, frmFcmMessage.class);
        // NEW_TASK is required to start an activity from a service context. MULTIPLE_TASK opens a
        // separate task for each message.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        for (String key : remoteMessage.getData().keySet()) {
            // Only these four data keys are copied into the intent; all others are dropped.
            if ((key.equals("title") || key.equals("body")|| key.equals("payload")|| key.equals("payloadtype"))) {
                intent.putExtra(key, remoteMessage.getData().get(key));
                // payloadtype must be an integer string, or parseInt throws NumberFormatException.
                if (key.equals("payloadtype") && Integer.parseInt(remoteMessage.getData().get(key)) == 3)
                    phase2 = true;
            }
        }
        if (!phase2) {
            Session.getInstance().requestOrderUpdate(false);
            startActivity(intent);
        } else {
            ParamRespOrderInfo oi = null;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The payload is read back from the extras copied above. If parsing fails, oi
                // stays null and nothing is updated.
                String extStr = intent.getExtras().getString("payload");
                oi = objectMapper.readValue(extStr, ParamRespOrderInfo.class);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (oi != null)
                updateOrderData(oi);
        }
    }

    /**
     * Logs that the short-lived work for a data message is done.
     */
    private void logShortLivedTaskDone() {
        Log.d("LimeFirebaseMsgService", "Short lived task is done.");
    }

    private void updateOrderData(ParamRespOrderInfo info) {
        Log.d("LimeFirebaseMsgService", "updateOrderData start");
        Log.d("LimeFirebaseMsgService", "updateOrderData orderInfo="+ info);

        Session session = Session.getInstance();
        // Info is applied only when its refId matches the last saved order.
        if (
                (session.getSettings().readLastSavedOrderData() == null)
                        || (session.getSettings().readLastSavedOrderData().getRefId() == null)
                        || !session.getSettings().readLastSavedOrderData().getRefId().equals(info.getRefId())
            ) {
            return;
        }
        AppState st = session.getAppState().getState();

        Log.d("LimeFirebaseMsgService", "updateOrderData st="+st);



        // Store the received order info while the payment is asked for, and ask for the order
        if (st == session.getAppState().CHECK_TRIP_ASK_PAYMENT) {
            session.getSettings().saveLastOrderData(info);
            session.requestOrderUpdate(false);
        }

        // Active order states receive the info through orderTracker.
        if (st instanceof ActiveOrderState) {
            Log.d("LimeFirebaseMsgService", "updateOrderData try set new OI");
            session.orderTracker.setOrderInfo(info);
        }
        Log.d("LimeFirebaseMsgService", "updateOrderData end");
    }

}
