/*
 * Checks two background components alone. The Firebase messaging service's callbacks must write
 * the sender, the data payload, the notification body and a refreshed token to the log under its
 * tag. The worker must be built by WorkManager's default factory from its class name, succeed and
 * log its task. Both tests read Robolectric's captured log rather than any output of their own.
 */
package it.ixlera.android.scopa.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import it.ixlera.android.scopa.ScopaApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiziTest {

	/**
	 * Collects, in order, the messages Robolectric captured under one tag.
	 */
	private static List<String> log(String tag) {
		List<String> righe = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			righe.add(item.msg);
		return righe;
	}

	@Test
	public void messaggioETokenFinisconoNelLog() {
		// setupService creates the service and runs its onCreate before the callbacks are called
		// directly.
		MyFirebaseMessagingService servizio = Robolectric.setupService(MyFirebaseMessagingService.class);

		servizio.onMessageReceived(new RemoteMessage("/topics/news",
				Collections.singletonMap("partita", "42"), "Nuova sfida"));
		servizio.onNewToken("tok-123");

		List<String> righe = log("MyFirebaseMsgService");
		assertTrue(righe.toString(), righe.contains("onMessageReceived() - From: /topics/news"));
		assertTrue(righe.toString(), righe.contains("onMessageReceived() - Message data payload: {partita=42}"));
		assertTrue(righe.toString(), righe.contains("onMessageReceived() - Message Notification Body: Nuova sfida"));
		assertTrue(righe.toString(), righe.contains("onNewToken() - Refreshed token: tok-123"));
	}

	@Test
	public void ilWorkerCreatoDaWorkManagerRiesce() throws Exception {
		SynchronousExecutor esecutore = new SynchronousExecutor();
		WorkerFactory fabbrica = WorkerFactory.getDefaultWorkerFactory();
		// Parameters are built by hand around a SynchronousExecutor, so the worker's background
		// work runs on the test thread; run attempt 1, no tags, no input data.
		WorkerParameters parametri = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
				Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 1, esecutore,
				new WorkManagerTaskExecutor(esecutore), fabbrica, null, null);

		// The default factory creates no worker itself, so the fallback instantiates MyWorker from
		// its class name.
		ListenableWorker worker = fabbrica.createWorkerWithDefaultFallback(
				ScopaApplication.getInstance(), MyWorker.class.getName(), parametri);
		assertEquals(MyWorker.class, worker.getClass());

		// startWork returns a future; the 10 s timeout caps the wait for its result.
		assertEquals(ListenableWorker.Result.success(), worker.startWork().get(10, TimeUnit.SECONDS));
		assertTrue(log("MyWorker").contains("Performing long running task in scheduled job"));
	}
}
