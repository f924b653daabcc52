/*
 * Checks UploadService against a MockWebServer. Each test writes a state.json whose base points at
 * the server, plus a payload.bin of a chosen size, and queues the server's answers. It then starts
 * the service through its companion, runs the recorded start intent itself and polls until the
 * service stops itself. The requests are read back in order with takeRequest, and state.json and
 * progress.json are checked. Answers are queued before the start because the service's worker may
 * send its first request right after startCommand.
 */
package com.telrolin.jigdraw_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /**
     * One full chunk plus 1000 bytes, so this payload needs two PUTs; resuming at offset CHUNK,
     * for example, leaves exactly 1000 bytes to send.
     */
    private static final int TOTAL = UploadService.CHUNK + 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public MockWebServer server = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startGoesForeground() throws Exception {
        // The first answer is held back, so the worker is still running while this looks.
        server.enqueue(answer("{\"uid\":\"u\"}").setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(answer("{}"));
        File dir = folder(new JSONObject().put("name", "m"), 0);
        Intent launch = new Intent(app, MainActivity.class).putExtra(UploadService.EXTRA_DIR, dir.getPath());
        Robolectric.buildActivity(MainActivity.class, launch).create();
        // The service is built from the intent MainActivity started, so this also proves the
        // activity forwards the folder.
        UploadService service = startedService();
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        // The service must go foreground with NOTIF_ID on the "upload" channel, and tapping the
        // notification must reopen MainActivity.
        assertEquals(UploadService.NOTIF_ID, shadow.getLastForegroundNotificationId());
        assertEquals("upload", n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Waiting lets the worker finish before the rule shuts the server down.
        await(service);
    }

    @Test
    public void newUploadSendsChunksFromServerOffsetShowsProgressAndCompletes() throws Exception {
        server.enqueue(answer("{\"uid\":\"u1\"}"));
        // The offset the server reports, not the bytes already sent, decides where the next PUT
        // starts. After one CHUNK the server claims 4000000, so the next PUT carries TOTAL -
        // 4000000 bytes from there.
        server.enqueue(answer("{\"offset\":4000000}"));
        // Holding this answer for a second keeps the upload midway while the notification text is
        // read below.
        server.enqueue(answer("{\"offset\":" + TOTAL + "}").setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(answer("{\"project\":\"p1\"}"));
        File dir = folder(new JSONObject().put("name", "m").put("cookie", "s=1"), TOTAL);
        UploadService service = start(dir);
        RecordedRequest init = server.takeRequest();
        assertEquals("POST /api/uploads", init.getMethod() + " " + init.getPath());
        // The cookie from state.json is expected verbatim as the Cookie header.
        assertEquals("s=1", init.getHeader("Cookie"));
        JSONObject body = new JSONObject(init.getBody().readUtf8());
        assertEquals("m", body.getString("name"));
        assertEquals(TOTAL, body.getInt("size"));
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT /api/uploads/u1?offset=0", put.getMethod() + " " + put.getPath());
        assertEquals(UploadService.CHUNK, put.getBodySize());
        // The new uid must already be saved in state.json by the time the first PUT arrives, which
        // lets a later run resume that upload.
        assertEquals("u1", read(dir, "state.json").getString("uid"));
        put = server.takeRequest();
        assertEquals("/api/uploads/u1?offset=4000000", put.getPath());
        assertEquals(TOTAL - 4000000, put.getBodySize());
        // The last answer is held back, so the notification still shows.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(UploadService.NOTIF_ID);
        // The expected text matches the offset 4000000 out of TOTAL that the server reported last.
        assertEquals("导入中 95%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("/api/uploads/u1/complete", server.takeRequest().getPath());
        await(service);
        // The complete call's JSON answer ends up under result in state.json.
        assertEquals("p1", read(dir, "state.json").getJSONObject("result").getString("project"));
        assertEquals("done", read(dir, "progress.json").getString("phase"));
    }

    @Test
    public void emptyPayloadGoesStraightToCompleteWithoutCookie() throws Exception {
        server.enqueue(answer("{\"uid\":\"u2\"}"));
        server.enqueue(answer("{\"project\":\"p2\"}"));
        File dir = folder(new JSONObject().put("name", "m"), 0);
        // With a zero-byte payload no PUT is sent, so the second request is already the complete
        // call.
        await(start(dir));
        // No cookie in state.json means no Cookie header at all.
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("/api/uploads/u2/complete", server.takeRequest().getPath());
        assertEquals("done", read(dir, "progress.json").getString("phase"));
    }

    @Test
    public void resumeFromServerOffsetOrStartAnewForUnknownUid() throws Exception {
        // state.json already holds uid old, so the service first asks the server for that upload's
        // offset instead of posting a new one. The answer CHUNK leaves 1000 bytes to send.
        server.enqueue(answer("{\"offset\":" + UploadService.CHUNK + "}"));
        server.enqueue(answer("{\"offset\":" + TOTAL + "}"));
        server.enqueue(answer("{\"project\":\"p\"}"));
        await(start(folder(new JSONObject().put("name", "m").put("uid", "old"), TOTAL)));
        assertEquals("/api/uploads/old", server.takeRequest().getPath());
        RecordedRequest put = server.takeRequest();
        assertEquals("/api/uploads/old?offset=" + UploadService.CHUNK, put.getPath());
        assertEquals(1000, put.getBodySize());
        // Takes the complete request, so the second run's requests are the next ones takeRequest
        // returns.
        server.takeRequest();

        // A 404 for the stored uid makes the service post a new upload and overwrite uid with the
        // new one; the empty payload then goes straight to complete.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(answer("{\"uid\":\"new\"}"));
        server.enqueue(answer("{\"project\":\"p\"}"));
        File dir = folder(new JSONObject().put("name", "m").put("uid", "old"), 0);
        await(start(dir));
        server.takeRequest();
        assertEquals("/api/uploads", server.takeRequest().getPath());
        assertEquals("new", read(dir, "state.json").getString("uid"));
    }

    @Test
    public void failuresAreReportedAndStopTheService() throws Exception {
        server.enqueue(answer("{\"uid\":\"u\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(answer("{\"offset\":" + UploadService.CHUNK + "}"));
        // Three failed tries of one chunk are expected to end the upload, and the 503 status must
        // reach the error message.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        }
        File dir = folder(new JSONObject().put("name", "m"), TOTAL);
        UploadService service = start(dir);
        await(service);
        // Two failures, then the chunk goes through; the next chunk fails three times.
        assertEquals(7, server.getRequestCount());
        JSONObject progress = read(dir, "progress.json");
        // On failure progress.json gets frac -1 and phase error, and the service leaves the
        // foreground.
        assertEquals(-1, progress.getInt("frac"));
        assertEquals("error", progress.getString("phase"));
        assertTrue(progress.getString("msg").contains("503"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A state.json with no base and one byte of payload must also end in error without any
        // request reaching the server, so the count stays at 7.
        dir = folder(new JSONObject(), 1);
        service = start(dir);
        await(service);
        assertEquals("error", read(dir, "progress.json").getString("phase"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(7, server.getRequestCount());
    }

    @Test
    public void noDirStopsAtOnce() {
        // Built without any intent extra, onStartCommand must return START_NOT_STICKY, stop the
        // service and never go foreground.
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    private static MockResponse answer(String json) {
        return new MockResponse().setBody(json);
    }

    private File folder(JSONObject state, int size) throws Exception {
        File dir = tmp.newFolder();
        // base points the service at this test's MockWebServer.
        state.put("base", "http://" + server.getHostName() + ":" + server.getPort());
        FilesKt.writeText(new File(dir, "state.json"), state.toString(), Charsets.UTF_8);
        // payload.bin holds size zero bytes; only its length matters to these tests.
        Files.write(new File(dir, "payload.bin").toPath(), new byte[size]);
        return dir;
    }

    private UploadService start(File dir) {
        UploadService.Companion.start(app, dir.getPath());
        return startedService();
    }

    /** Plays Android's part: runs the service intent that the app started. */
    private UploadService startedService() {
        // getNextStartedService removes the intent it returns, so each start must be paired with
        // exactly one call here.
        Intent started = shadowOf(app).getNextStartedService();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as Android would.
        return Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1).get();
    }

    private static void await(UploadService service) throws InterruptedException {
        // Polls every 50 ms for at most 600 rounds, about 30 seconds, then fails if the service
        // has not stopped itself.
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static JSONObject read(File dir, String name) throws Exception {
        // A missing or malformed file fails the test with an exception rather than an assertion.
        return new JSONObject(FilesKt.readText(new File(dir, name), Charsets.UTF_8));
    }
}
