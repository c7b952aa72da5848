/*
 * Robolectric tests of the LocalSpeech Capacitor plugin, called through the bridge with Host.call.
 * They cover status, dictation sessions (begin, feed, finish and cancel), the model download job,
 * and smart cleanup. Tests set up the phone's state with files: an empty native-library file
 * placed in nativeLibraryDir, and model files of the pinned sizes. Download tests run
 * SpeechModel.DownloadJob as the job scheduler would against a local ModelHost. Speech and
 * downloads run on the app's own threads, so tests poll with await instead of only idling the
 * looper.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.dorvivio.onehelm.mobile.Host;
import com.dorvivio.onehelm.mobile.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalSpeechPluginTest {
    private ActivityController<MainActivity> app;

    @After
    public void closeTheApp() {
        // Runs the activity back through its lifecycle. The null check covers a test that failed
        // before it started the app.
        if (app != null) app.pause().stop().destroy();
        // RecognizerCache is asked to release after the activity is gone.
        RecognizerCache.requestRelease();
    }

    /** The phone has the speech engine's native library. */
    private static void installNativeLibrary() throws IOException {
        File dir = new File(Host.context().getCacheDir(), "lib");
        // mkdirs returns false if the directory already exists, so this may run only once per
        // test.
        assertTrue(dir.mkdirs());
        // The file is empty. Only its presence in nativeLibraryDir matters: without it, status
        // reports the phone as unsupported.
        assertTrue(new File(dir, "libsherpa-onnx-jni.so").createNewFile());
        Host.context().getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    /** The model's files, sparse, of the sizes that SpeechModel pins. */
    private static void installModel(SpeechModel model) throws IOException {
        File dir = model.getModelDir(Host.context());
        assertTrue(dir.mkdirs());
        // SpeechModel's private files field holds rows of {name, size}. Each file gets exactly
        // that length, with no contents written.
        for (Object[] file : (Object[][]) ReflectionHelpers.getField(model, "files")) {
            try (RandomAccessFile out = new RandomAccessFile(new File(dir, (String) file[0]), "rw")) {
                out.setLength((long) file[1]);
            }
        }
    }

    private JSONObject call(String methodName, String options) {
        return Host.call(app.get(), "LocalSpeech", methodName, options);
    }

    private JSONObject status() throws Exception {
        return call("status", "{}").getJSONObject("data");
    }

    /**
     * Asserts that the call failed and returns the error message, so a test can compare it
     * directly.
     */
    private String rejection(String methodName, String options) throws Exception {
        JSONObject answer = call(methodName, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    interface Condition {
        /**
         * May throw, so a check can read status JSON directly.
         */
        boolean holds() throws Exception;
    }

    /** Waits up to 20 s for what the app's own threads bring about. */
    private static void await(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls every 10 ms. The assertion fails the test once 20 s have passed.
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private void awaitReady() throws Exception {
        await(() -> "ready".equals(status().getString("state")));
    }

    /**
     * What the engine stand-in hears as the text: 160 samples (10 ms) of the character's value per
     * character, with silence around, as base64 s16le PCM.
     */
    private static String speech(String text) {
        // 3200 silent samples (1600 before the text and 1600 after) plus 160 per character, 2
        // bytes each. For example, "ab" gives (3200 + 320) * 2 = 7040 bytes.
        ByteBuffer pcm = ByteBuffer.allocate((3200 + 160 * text.length()) * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Skipping the first 1600 samples leaves them zero. The samples after the text stay zero
        // too, because the buffer was allocated with zeros.
        pcm.position(1600 * 2);
        for (char c : text.toCharArray()) for (int i = 0; i < 160; i++) pcm.putShort((short) c);
        return Base64.getEncoder().encodeToString(pcm.array());
    }

    @Test
    public void statusTellsAnUnsupportedPhoneADownloadAndAReadyModel() throws Exception {
        app = Host.start(Host.launcherIntent());
        JSONObject status = status();
        // Without the native library, status is "failed" with this message.
        assertEquals("failed", status.getString("state"));
        assertEquals("On-device speech isn't supported on this phone.", status.getString("error"));
        closeTheApp();

        installNativeLibrary();
        app = Host.start(Host.launcherIntent());
        status = status();
        assertEquals("downloading", status.getString("state"));
        assertEquals(0.0, status.getDouble("progress"), 0.0);
        // With the library but no model, a download is pending. Its job id is the model's modelId.
        assertNotNull(Host.context().getSystemService(JobScheduler.class).getPendingJob(SpeechModel.PARAKEET.modelId));
        closeTheApp();

        installModel(SpeechModel.PARAKEET);
        // The app is created but not resumed, so the listener is added before resume and can catch
        // the state event that resuming brings.
        app = Host.build(Host.launcherIntent()).create().start().postCreate(null);
        String listener = Host.post(app.get(), "LocalSpeech", "addListener", "{\"eventName\":\"state\"}");
        app.resume().visible();
        assertEquals("ready", Host.answer(app.get(), listener).getJSONObject("data").getString("state"));
        status = status();
        assertEquals("ready", status.getString("state"));
        assertEquals(1.0, status.getDouble("progress"), 0.0);
        assertEquals(SpeechModel.PARAKEET.displayName, status.getString("model"));
    }

    @Test
    public void dictationGivesFormattedText() throws Exception {
        installNativeLibrary();
        installModel(SpeechModel.PARAKEET);
        app = Host.start(Host.launcherIntent());
        awaitReady();
        // Ready alone is not enough here: the test also waits until getDictionary returns
        // something.
        await(() -> LocalSpeechPlugin.getDictionary() != null);

        String id = call("begin", "{}").getJSONObject("data").getString("id");
        String feed = new JSONObject().put("id", id).put("pcm", speech("meet me at one oh five pm comma then call nine one one")).toString();
        assertTrue(call("feed", feed).getBoolean("success"));
        // With smart set, number words, the spoken word "comma" and capitals are expected to come
        // out formatted.
        JSONObject done = call("finish", new JSONObject().put("id", id).put("smart", true).toString()).getJSONObject("data");
        assertEquals("Meet me at 1:05 pm, then call 911", done.getString("text"));
        assertTrue(done.getLong("ms") >= 0);
    }

    @Test
    public void dictationRejectsWhatItCannotDo() throws Exception {
        installNativeLibrary();
        installModel(SpeechModel.PARAKEET);
        app = Host.build(Host.launcherIntent()).create().start().postCreate(null);
        // Before resume the model has not reached ready, so begin is rejected.
        assertEquals("The on-device speech model is not ready.", rejection("begin", "{}"));
        app.resume().visible();
        awaitReady();

        assertEquals("No such dictation session.", rejection("feed", "{\"id\":\"elsewhere\",\"pcm\":\"AAAA\"}"));
        assertEquals("No such dictation session.", rejection("finish", "{\"id\":\"elsewhere\"}"));
        String id = call("begin", "{}").getJSONObject("data").getString("id");
        // "=AAA" is not valid base64, and feed rejects it without ending the session.
        assertEquals("pcm is not base64.", rejection("feed", new JSONObject().put("id", id).put("pcm", "=AAA").toString()));
        assertTrue(call("finish", "{\"id\":\"" + id + "\"}").getBoolean("success"));
        // finish ends a session, so a second finish with the same id finds nothing.
        assertEquals("No such dictation session.", rejection("finish", "{\"id\":\"" + id + "\"}"));

        String canceled = call("begin", "{}").getJSONObject("data").getString("id");
        // cancel also ends the session, so finish finds nothing afterwards.
        assertTrue(call("cancel", "{\"id\":\"" + canceled + "\"}").getBoolean("success"));
        assertEquals("No such dictation session.", rejection("finish", "{\"id\":\"" + canceled + "\"}"));
    }

    private static JobParameters parakeetJob() {
        // The only value set is the job id, the model's modelId, which matches the job the app
        // schedules.
        return new JobParameters(null, null, SpeechModel.PARAKEET.modelId, null, null, null, 0,
            false, false, false, null, null, null);
    }

    /** Starts the model's download job as the job scheduler does. */
    private static SpeechModel.DownloadJob startDownloadJob() {
        SpeechModel.DownloadJob job = Robolectric.buildService(SpeechModel.DownloadJob.class).create().get();
        // onStartJob returning true means the work goes on on another thread until the job reports
        // that it finished.
        assertTrue(job.onStartJob(parakeetJob()));
        return job;
    }

    /** Runs the model's download job as the job scheduler does, until it finishes. */
    private static SpeechModel.DownloadJob runDownloadJob() throws Exception {
        SpeechModel.DownloadJob job = startDownloadJob();
        await(() -> shadowOf(job).getIsJobFinished());
        // the scheduler drops a job that finished without asking to run again
        if (!shadowOf(job).getIsRescheduleNeeded())
            Host.context().getSystemService(JobScheduler.class).cancel(SpeechModel.PARAKEET.modelId);
        return job;
    }

    @Test
    public void aDownloadThatDoesNotMatchItsChecksumFails() throws Exception {
        installNativeLibrary();
        app = Host.start(Host.launcherIntent());
        // The server answers every request with a body that is not the model. The checksum check
        // fails, and the job ends without asking to run again.
        try (ModelHost host = new ModelHost(exchange -> {
            byte[] body = "not the model".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        })) {
            assertFalse(shadowOf(runDownloadJob()).getIsRescheduleNeeded());
        }
        JSONObject status = status();
        assertEquals("failed", status.getString("state"));
        assertEquals("The downloaded model file did not match its checksum.", status.getString("error"));
    }

    @Test
    public void aRedirectAwayFromTheModelHostIsRetriedAndWritesNothing() throws Exception {
        installNativeLibrary();
        app = Host.start(Host.launcherIntent());
        int[] requests = new int[1];
        // Every request is redirected off the model host. The job makes one request, does not
        // follow the redirect, and asks to run again.
        try (ModelHost host = new ModelHost(exchange -> {
            requests[0]++;
            exchange.getResponseHeaders().add("Location", "https://files.example/encoder.int8.onnx");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        })) {
            assertTrue(shadowOf(runDownloadJob()).getIsRescheduleNeeded());
        }
        assertEquals(1, requests[0]);
        Context context = Host.context();
        // Neither the model directory nor any part file is written, and the state stays
        // "downloading".
        assertFalse(SpeechModel.PARAKEET.getModelDir(context).exists());
        String[] parts = SpeechModel.PARAKEET.getPartDir(context).list();
        assertTrue(parts == null || parts.length == 0);
        assertEquals("downloading", status().getString("state"));
    }

    @Test
    public void aStoppedDownloadStillBlockedOnItsReadEndsBeforeTheNextRunWrites() throws Exception {
        installNativeLibrary();
        app = Host.start(Host.launcherIntent());
        CountDownLatch moreData = new CountDownLatch(1);
        List<String> ranges = new CopyOnWriteArrayList<>();
        try (ModelHost host = new ModelHost(exchange -> {
            // String.valueOf turns a missing Range header into "null", so a request without one
            // can be recorded.
            ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (ranges.size() > 1) {
                // Only the first request gets data. Later runs receive 503, so they write nothing.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // The server sends 1000 bytes and then holds the response open, which leaves the
                // first run blocked on its read.
                moreData.await(20, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        })) {
            File part = new File(SpeechModel.PARAKEET.getPartDir(Host.context()), "encoder.int8.onnx.part");
            SpeechModel.DownloadJob stopped = startDownloadJob();
            await(() -> part.length() == 1000);
            // onStopJob returning true asks for the job to be run again.
            assertTrue(stopped.onStopJob(parakeetJob()));
            SpeechModel.DownloadJob next = startDownloadJob();
            // the next run gets its start while the stopped one still waits on its read
            Thread.sleep(500);
            // This releases the stopped run's blocked read only after the next run has already
            // started.
            moreData.countDown();
            await(() -> shadowOf(stopped).getIsJobFinished() && shadowOf(next).getIsJobFinished());
            assertTrue(shadowOf(stopped).getIsRescheduleNeeded());
        }
        // The first run asked for the whole file. The next run resumed from the 1000 bytes already
        // in the part file.
        assertEquals(Arrays.asList("null", "bytes=1000-"), ranges);
        assertEquals("downloading", status().getString("state"));
    }

    @Test
    public void smartCleanupNeedsASupportedPhoneAndItsModelCanBeRemoved() throws Exception {
        app = Host.start(Host.launcherIntent());
        // Robolectric is not a supported device for smart cleanup, so prepareSmart is rejected.
        assertFalse(SmartEditor.supportsDevice());
        assertEquals("Smart cleanup isn't supported on this phone.", rejection("prepareSmart", "{}"));

        installModel(SpeechModel.EDITOR);
        // removeSmart deletes the installed editor model directory and reports smart as false.
        JSONObject removed = call("removeSmart", "{}");
        assertTrue(removed.getBoolean("success"));
        assertFalse(removed.getJSONObject("data").getBoolean("smart"));
        assertFalse(SpeechModel.EDITOR.getModelDir(Host.context()).exists());
    }
}
