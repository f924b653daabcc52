/*
 * Runs a foreground service that uploads one prepared file to an HTTP server in 4 MiB pieces and
 * can resume an upload begun earlier. A caller hands Companion.start a directory holding
 * state.json (name plus optional base URL, cookie and uid) and payload.bin. onStartCommand posts
 * the ongoing notification and starts worker on its own thread. worker asks the server for a saved
 * upload's offset or creates a new upload, then sends chunks from that offset, writing progress to
 * progress.json and the uid and final result back to state.json. getJson, postJson and putBytes
 * share one request pattern and hand error responses to HttpErrors.raise.
 */
package com.telrolin.jigdraw_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 前台服务：把导入的模型分片上传到服务器。
 * 进度写入 progress.json；断点续传：先问服务器当前 offset，再接着传。
 */
public final class UploadService extends Service {

    /**
     * CHANNEL_ID and NOTIF_ID tie createChannel, startForeground and updateNotification to one
     * channel and one notification, so each progress update replaces the first notification
     * instead of adding another.
     */
    public static final String CHANNEL_ID = "upload";
    public static final int NOTIF_ID = 41;
    public static final String EXTRA_DIR = "dir";
    /**
     * 4,194,304 bytes; a 10,000,000 byte payload goes out as three PUTs ending at 4,194,304,
     * 8,388,608 and 10,000,000.
     */
    public static final int CHUNK = 4 * 1024 * 1024;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Because this uses startForegroundService, the service must call startForeground soon
         * after it starts, which onStartCommand does before any slow work.
         */
        public final void start(Context context, String dir) {
            Intent intent = new Intent(context, UploadService.class);
            intent.putExtra(EXTRA_DIR, dir);
            context.startForegroundService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra stops the service at once without posting a
        // notification.
        String dir = intent != null ? intent.getStringExtra(EXTRA_DIR) : null;
        if (dir == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // The channel must exist before a notification is posted on it, so createChannel runs
        // before startForeground.
        createChannel();
        startForeground(NOTIF_ID, buildNotification("正在导入模型…"));
        // Network calls are not allowed on the main thread, so all file and network work runs
        // here; worker's finally block stops the service.
        new Thread(() -> worker(new File(dir))).start();
        return Service.START_NOT_STICKY;
    }

    private void worker(File dir) {
        try {
            File file = new File(dir, "state.json");
            JSONObject state = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            byte[] payload = FilesKt.readBytes(new File(dir, "payload.bin"));
            String name = state.getString("name");
            int total = payload.length;
            String base = state.optString("base", "https://server.example");
            String cookie = state.optString("cookie", "");
            // Only whether a cookie is present is logged, never its value; likewise only the first
            // 8 characters of the uid are logged below.
            String hasCookie = cookie.length() == 0 ? "无" : "有";
            Log.i("APP", "worker: name=" + name + " size=" + total + " base=" + base + " cookie=" + hasCookie);
            String uid = state.optString("uid", "");
            // A blank uid is treated like no uid, so a new upload is created.
            if (StringsKt.isBlank(uid)) {
                uid = null;
            }
            int offset = 0;
            // 已有 uid 时向服务器查询当前 offset；查询失败则重新建立上传
            if (uid != null) {
                try {
                    // Any exception here, an error status included, drops the uid so a fresh
                    // upload is created and sending restarts at offset 0.
                    JSONObject status = getJson(base, "/api/uploads/" + uid, cookie);
                    offset = status.optInt("offset", 0);
                } catch (Exception e) {
                    offset = 0;
                    uid = null;
                }
            }
            if (uid == null) {
                JSONObject init = new JSONObject().put("name", name).put("size", total);
                uid = postJson(base, "/api/uploads", cookie, init).getString("uid");
                // The uid is saved before any byte is sent, so a later run on the same directory
                // asks the server for this upload's offset.
                state.put("uid", uid);
                FilesKt.writeText(file, state.toString(), Charsets.UTF_8);
                Log.i("APP", "worker: init uid=" + StringsKt.take(uid, 8));
            }
            // A double makes offset / size a fraction: 4,194,304 / 10,000,000.0 is about 0.419,
            // where int division would give 0. An empty payload gives 0 / 0.0, which is NaN;
            // JSONObject rejects NaN, so report skips that write and the loop goes straight to
            // completion.
            double size = total;
            report(dir, offset / size, "upload");
            while (true) {
                // The loop ends only here, once offset reaches total; the completion reply is
                // stored in state.json and the phase moves from complete to done.
                if (offset >= total) {
                    report(dir, 1.0d, "complete");
                    JSONObject result = postJson(base, "/api/uploads/" + uid + "/complete", cookie, new JSONObject());
                    state.put("result", result);
                    FilesKt.writeText(file, state.toString(), Charsets.UTF_8);
                    report(dir, 1.0d, "done");
                    Log.i("APP", "worker: done project=" + result.optString("project", ""));
                    break;
                }
                int end = Math.min(CHUNK + offset, total);
                // end is capped at total, which equals payload.length; this checks end against the
                // array length before the copy.
                ArraysKt.copyOfRangeToIndexCheck(end, payload.length);
                byte[] chunk = Arrays.copyOfRange(payload, offset, end);
                // 每片最多尝试 3 次，间隔 2 秒
                int attempt = 0;
                boolean sent = false;
                while (attempt < 3 && !sent) {
                    try {
                        JSONObject response = putBytes(base, "/api/uploads/" + uid + "?offset=" + offset, cookie, chunk);
                        // The next chunk starts wherever the server's reply says; only when the
                        // reply has no offset does it advance by the chunk length.
                        offset = response.optInt("offset", chunk.length + offset);
                        sent = true;
                    } catch (Exception e) {
                        // The first two failures each sleep 2 seconds; the third rethrows to the
                        // outer catch, ending the upload.
                        if (++attempt >= 3) {
                            throw e;
                        }
                        Thread.sleep(2000L);
                    }
                }
                report(dir, offset / size, "upload");
                // Long arithmetic keeps offset * 100 from overflowing int: 25,000,000 * 100
                // exceeds 2,147,483,647. At 4,194,304 of 10,000,000 this shows 41%.
                updateNotification("导入中 " + (offset * 100L / total) + "%");
            }
        } catch (Exception e) {
            Log.i("APP", "worker FAIL: " + e.getMessage());
            try {
                File progress = new File(dir, "progress.json");
                // frac -1 with phase error marks failure in progress.json; the message falls back
                // to the exception's class name when it has none, and a failed write is ignored.
                JSONObject error = new JSONObject().put("frac", -1).put("phase", "error");
                String message = e.getMessage();
                String json = error.put("msg", message == null ? e.getClass().getSimpleName() : message).toString();
                FilesKt.writeText(progress, json, Charsets.UTF_8);
            } catch (Exception ignored) {
            }
        } finally {
            // This runs on success and on failure alone. The flag STOP_FOREGROUND_REMOVE also
            // removes the notification.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Sends a GET, with the cookie only when non-empty, and parses the body as JSON when the
     * status is below 400. For 400 and above, the code and at most 120 characters of the error
     * body go to HttpErrors.raise, and null is returned only if raise returns.
     */
    private JSONObject getJson(String base, String path, String cookie) throws IOException, JSONException {
        HttpURLConnection h = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            h.setRequestMethod("GET");
            h.setConnectTimeout(20000);
            h.setReadTimeout(60000);
            if (cookie.length() > 0) {
                h.setRequestProperty("Cookie", cookie);
            }
            int code = h.getResponseCode();
            // getErrorStream can return null, in which case the body stays "{}".
            InputStream stream = code >= 400 ? h.getErrorStream() : h.getInputStream();
            String str = "{}";
            if (stream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(stream, Charsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                str = TextStreamsKt.readText(bufferedReader);
            }
            if (code < 400) {
                return new JSONObject(str);
            }
            HttpErrors.raise(code, StringsKt.take(str, 120));
            return null;
        } finally {
            // disconnect runs even when reading, parsing or raise throws.
            h.disconnect();
        }
    }

    /**
     * Same pattern as getJson, but sends the JSON body as UTF-8, waits up to 300 seconds for a
     * reply and passes up to 200 characters of an error body.
     */
    private JSONObject postJson(String base, String path, String cookie, JSONObject body) throws IOException, JSONException {
        HttpURLConnection h = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            h.setRequestMethod("POST");
            h.setConnectTimeout(20000);
            h.setReadTimeout(300000);
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            if (cookie.length() > 0) {
                h.setRequestProperty("Cookie", cookie);
            }
            DataOutputStream out = new DataOutputStream(h.getOutputStream());
            try {
                String json = body.toString();
                byte[] bytes = json.getBytes(Charsets.UTF_8);
                out.write(bytes);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(out, th);
                }
            }
            out.close();
            int code = h.getResponseCode();
            InputStream stream = code >= 400 ? h.getErrorStream() : h.getInputStream();
            String str = "{}";
            if (stream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(stream, Charsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                str = TextStreamsKt.readText(bufferedReader);
            }
            if (code < 400) {
                return new JSONObject(str);
            }
            HttpErrors.raise(code, StringsKt.take(str, 200));
            return null;
        } finally {
            h.disconnect();
        }
    }

    /**
     * Sends raw bytes with Content-Length set to data.length, waiting up to 120 seconds for the
     * reply; the status and error handling match postJson.
     */
    private JSONObject putBytes(String base, String path, String cookie, byte[] data) throws IOException, JSONException {
        HttpURLConnection h = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            h.setRequestMethod("PUT");
            h.setConnectTimeout(20000);
            h.setReadTimeout(120000);
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/octet-stream");
            h.setRequestProperty("Content-Length", String.valueOf(data.length));
            if (cookie.length() > 0) {
                h.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = h.getOutputStream();
            try {
                out.write(data);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(out, th);
                }
            }
            // Closes the stream with no pending exception; the body must be complete before
            // getResponseCode reads the reply.
            CloseableKt.closeFinally(out, null);
            int code = h.getResponseCode();
            InputStream stream = code >= 400 ? h.getErrorStream() : h.getInputStream();
            String str = "{}";
            if (stream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(stream, Charsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                str = TextStreamsKt.readText(bufferedReader);
            }
            if (code < 400) {
                return new JSONObject(str);
            }
            HttpErrors.raise(code, StringsKt.take(str, 200));
            return null;
        } finally {
            h.disconnect();
        }
    }

    /**
     * Each call overwrites progress.json with only the latest fraction and phase; write errors are
     * ignored, so a failed report never stops the upload.
     */
    private void report(File dir, double frac, String phase) {
        try {
            File file = new File(dir, "progress.json");
            String json = new JSONObject().put("frac", frac).put("phase", phase).toString();
            FilesKt.writeText(file, json, Charsets.UTF_8);
        } catch (Exception unused) {
        }
    }

    /**
     * Reposting under NOTIF_ID replaces the foreground notification's text; failures are ignored.
     */
    private void updateNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, buildNotification(text));
        } catch (Exception unused) {
        }
    }

    private Notification buildNotification(String text) {
        // Tapping the notification opens the app's launch activity.
        PendingIntent intent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // setOngoing keeps the user from swiping the notification away while the upload runs.
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("正在导入模型").setContentText(text).setContentIntent(intent).setOngoing(true).build();
    }

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance, so progress updates make no sound.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "模型导入", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("导入大模型期间保持运行");
        nm.createNotificationChannel(channel);
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
