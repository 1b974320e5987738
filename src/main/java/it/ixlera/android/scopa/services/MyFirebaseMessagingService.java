package it.ixlera.android.scopa.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.ixlera.android.scopa.ScopaApplication;

/**
 * Receives Firebase Cloud Messaging events.
 *
 * {@link #onMessageReceived} logs incoming messages,
 * and {@link #onNewToken} logs token refreshes.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/************************************************************************************************************/
	// Platform specific methods
	/************************************************************************************************************/

	// onMessageReceived: Called when a message is received.
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// The sender is logged first, so every message leaves a trace, even one with neither a
		// data nor a notification payload.
		ScopaApplication.log(TAG, "onMessageReceived() - From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			ScopaApplication.log(TAG, "onMessageReceived() - Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			// getNotification() returns null for data-only messages, so it is checked before the
			// body is read.
			ScopaApplication.log(TAG, "onMessageReceived() - Message Notification Body: " + remoteMessage.getNotification().getBody() );
		}
	}

	// onNewToken:          Called if the FCM registration token is updated.
	@Override
	public void onNewToken(String token) {
		ScopaApplication.log(TAG, "onNewToken() - Refreshed token: " + token);

		// The token is logged here and again in sendRegistrationToServer.
		sendRegistrationToServer(token);
	}

	private void scheduleJob() {
	}

	private void handleNow() {
		ScopaApplication.log(TAG, "onNewToken() - Short lived task is done.");
	}

	/************************************************************************************************************/
	// implementationMethods
	/************************************************************************************************************/

	/**
	 * Logs the new registration token.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
		// This method only writes the token to the log; it sends nothing over the network.
		ScopaApplication.log(TAG, "sendRegistrationToServer() - TOKEN = " + token);
	}

	/************************************************************************************************************/
	// Internal members and constants
	/************************************************************************************************************/

	private static final String TAG = "MyFirebaseMsgService";		// member
}
