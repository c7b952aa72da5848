/*
 * Describes two downloadable on-device models, each pinned to a repository revision and given as a
 * table of file name, exact byte size and SHA-256. Downloads go through the JobScheduler:
 * scheduleDownload queues a job keyed by modelId that needs an unmetered network, and DownloadJob
 * maps the job id back to a model and runs download on a new thread, whose return value tells the
 * scheduler whether to retry. Files are staged in a per-model directory, resumed with HTTP range
 * requests and checked by length and hash. When every file is present, the staging directory is
 * renamed into the revision-specific model directory. Status comes from files on disk, the
 * downloading flag, a pending job and lastError; progress changes go to listeners on the main
 * thread.
 */
package com.dorvivio.onehelm.mobile.speech;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class SpeechModel {
    /**
     * Each row is {file name, size in bytes, lowercase hex SHA-256}, and the code casts the
     * columns by position, so rows must keep this order and these types.
     */
    static final SpeechModel PARAKEET = new SpeechModel(
            1, "accurate",
            "NVIDIA Parakeet TDT 0.6B v2, int8",
            "https://huggingface.co/example-user/sherpa-onnx-nemo-parakeet-tdt-0.6b-v2-int8",
            "84b478d541cdbf0c296a7ab5f1e20a6f8f998114",
            "parakeet-tdt-0.6b-v2-int8-",
            new Object[][] {
                    { "encoder.int8.onnx", 652282309L,
                            "92a10bd9c23936ea0566c29f963bc57c2a5df4261b6a8921c39abea66557ca8b" },
                    { "decoder.int8.onnx", 7257753L,
                            "4d097bae3bac5c96018d5293ba39f1b657296102b142affda40378f38b020f41" },
                    { "joiner.int8.onnx", 1739080L,
                            "77a29f3e5ac7d37074e0af465391b80f314015d5b97f0f90c6c7767f1d56f428" },
                    { "tokens.txt", 9384L,
                            "ec182b70dd42113aff6c5372c75cac58c952443eb22322f57bbd7f53977d497d" }
            });
    static final SpeechModel EDITOR = new SpeechModel(
            2, "editor",
            "Handy Editor 350M (LFM2.5-350M fine-tune), Q4_K_M",
            "https://huggingface.co/example-author/handy-editor-lfm2.5-350m",
            "f1f01e16ab10143f51ffb0fb180ac715dcef964e",
            "handy-editor-350m-",
            new Object[][] {
                    { "handy-editor-350m-Q4_K_M.gguf", 229315072L,
                            "eace6ae31325690abe7a731b02b6d6b92ca9ca8b479b94fe1a6f6bfbefb41356" }
            });

    enum Status { ABSENT, DOWNLOADING, READY, FAILED }

    final int modelId;
    final String tag;
    final String displayName;
    final String baseUrl;
    private final String revision;
    private final Object[][] files;
    private final String cacheDirName;
    final long totalBytes;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<ProgressListener> listeners = new ArrayList<>();
    /**
     * downloading and lastError are guarded by this instance's monitor; stopRequested is volatile
     * because other threads set it while the download thread checks it on every read.
     */
    private boolean downloading;
    private volatile boolean stopRequested;
    private String lastError = "";

    private SpeechModel(int modelId, String tag, String displayName, String baseUrl,
                        String revision, String cacheName, Object[][] files) {
        this.modelId = modelId;
        this.tag = tag;
        this.displayName = displayName;
        this.baseUrl = baseUrl;
        this.revision = revision;
        this.files = files;
        // Ties the installed directory to the pinned revision: the cache name prefix plus the
        // first eight characters of revision.
        cacheDirName = cacheName + revision.substring(0, 8);
        long total = 0L;
        for (Object[] f : files) total += (long) f[1];
        totalBytes = total;
    }

    public static final class DownloadJob extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            SpeechModel model = params.getJobId() == EDITOR.modelId ? EDITOR : PARAKEET;
            Context app = getApplicationContext();
            new Thread(() -> {
                boolean reschedule = model.download(app);
                jobFinished(params, reschedule);
            }, "LocalSpeech model download").start();
            // Returning true keeps the job running until the worker thread calls jobFinished,
            // passing download's answer on whether to retry.
            return true;
        }
        @Override
        public boolean onStopJob(JobParameters params) {
            (params.getJobId() == EDITOR.modelId ? EDITOR : PARAKEET).stopRequested = true;
            return true;
        }
    }

    interface ProgressListener { void onProgress(); }

    static void addListener(ProgressListener l) {
        synchronized (listeners) { listeners.add(l); }
    }

    static void removeListener(ProgressListener l) {
        synchronized (listeners) { listeners.remove(l); }
    }

    private static final class ModelException extends IOException {
        ModelException(String message) { super(message); }
    }

    private boolean isJobPending(Context ctx) {
        return ctx.getSystemService(JobScheduler.class).getPendingJob(modelId) != null;
    }

    void scheduleDownload(Context context) {
        Context app = context.getApplicationContext();
        synchronized (this) {
            // Does nothing when the files already match, a run is active or a job with this id is
            // pending; otherwise lastError is cleared so getStatus shows DOWNLOADING, not FAILED,
            // while the job waits.
            if (isInstalled(app) || downloading || isJobPending(app)) return;
            lastError = "";
            JobInfo job = new JobInfo.Builder(modelId,
                    new ComponentName(app, DownloadJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setEstimatedNetworkBytes(totalBytes, 0L)
                    .build();
            app.getSystemService(JobScheduler.class).schedule(job);
        }
        notifyListeners();
    }

    void deleteModel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(modelId);
        // An active transfer stops at its next read; both the installed and the staged files are
        // then deleted under the monitor.
        stopRequested = true;
        if (this == EDITOR) SmartEditor.release();
        else RecognizerCache.requestRelease();
        synchronized (this) {
            SpeechModel.deleteRecursively(getModelDir(context));
            SpeechModel.deleteRecursively(getPartDir(context));
            lastError = "";
        }
        notifyListeners();
    }

    synchronized String getLastError() { return lastError; }

    boolean isInstalled(Context ctx) {
        File dir = getModelDir(ctx);
        for (Object[] f : files) {
            File file = new File(dir, (String) f[0]);
            // Installed means every listed file exists with exactly its listed size; the hash is
            // checked only during download.
            if (!file.isFile() || file.length() != (long) f[1]) return false;
        }
        return true;
    }

    String getFilePath(Context ctx, String filename) {
        return new File(getModelDir(ctx), filename).getAbsolutePath();
    }

    double getProgress(Context ctx) {
        if (isInstalled(ctx)) return 1.0;
        long bytes = 0L;
        // Counts all staged files, .part files included, and caps the result at 1.0: for EDITOR,
        // 114657536 staged bytes give 0.5; a missing directory makes listFiles return null and
        // gives 0.
        File[] parts = getPartDir(ctx).listFiles();
        if (parts != null) for (File f : parts) bytes += f.length();
        return Math.min((double) totalBytes, (double) bytes) / totalBytes;
    }

    synchronized Status getStatus(Context ctx) {
        if (isInstalled(ctx)) return Status.READY;
        // A pending job counts as downloading even before a network is available; FAILED only
        // follows a run that stored a ModelException message.
        if (downloading || isJobPending(ctx)) return Status.DOWNLOADING;
        return lastError.isEmpty() ? Status.ABSENT : Status.FAILED;
    }

    File getModelDir(Context ctx) {
        return new File(new File(ctx.getNoBackupFilesDir(), "speech"), cacheDirName);
    }

    File getPartDir(Context ctx) {
        // Keyed by tag rather than revision, so partial files survive between runs; on success the
        // directory itself becomes the model directory.
        return new File(new File(ctx.getNoBackupFilesDir(), "speech"), ".download-" + tag);
    }

    private boolean download(Context ctx) {
        synchronized (this) {
            // A stopped run may still be blocked on a network read: it ends before this run clears
            // the stop flag, so only one thread writes the staging files.
            while (downloading) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Interrupted while waiting: ask for a retry without touching the flags.
                    return true;
                }
            }
            downloading = true;
            // Any stop request made before this run took ownership is discarded.
            stopRequested = false;
        }
        File partDir = getPartDir(ctx);
        String error = null;
        try {
            if (!partDir.mkdirs() && !partDir.isDirectory())
                throw new ModelException("Storage is unavailable.");
            // Fully staged files are not counted, and a 50 MB margin is added: EDITOR with nothing
            // staged needs 229315072 + 50000000 = 279315072 usable bytes.
            long missing = totalBytes;
            for (Object[] f : files)
                if (new File(partDir, (String) f[0]).length() == (long) f[1])
                    missing -= (long) f[1];
            if (partDir.getParentFile().getUsableSpace() < missing + 50_000_000L)
                throw new ModelException("Not enough free storage. The model needs "
                        + formatMegabytes(totalBytes) + ".");
            for (Object[] f : files)
                downloadFile((String) f[0], (long) f[1], (String) f[2], partDir);
            File modelDir = getModelDir(ctx);
            // Anything at the model path is removed first so the staging directory can be renamed
            // onto it.
            deleteRecursively(modelDir);
            if (!partDir.renameTo(modelDir))
                throw new ModelException("Storage is unavailable.");
            return false;
        } catch (ModelException e) {
            // Permanent failure: the message is kept for getStatus and getLastError, and false
            // means no retry.
            error = e.getMessage();
            return false;
        } catch (IOException | RuntimeException e) {
            // transient failure: ask the job scheduler to run the job again
            return true;
        } finally {
            // Runs on every outcome, clearing downloading and waking a run that waits at the top
            // of download.
            synchronized (this) {
                downloading = false;
                if (error != null) lastError = error;
                notifyAll();
            }
            notifyListeners();
        }
    }

    private void downloadFile(String filename, long size, String sha256, File partDir)
            throws IOException {
        File target = new File(partDir, filename);
        // A file at full size was already verified before its rename from .part, so it is skipped
        // without rehashing.
        if (target.length() == size) return;
        File temp = new File(partDir, filename + ".part");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[128 * 1024];
        // Bytes already in the .part file are hashed so the digest covers the whole file; a
        // leftover longer than the expected size is deleted and the file restarts from zero.
        long done = temp.length();
        if (done > size) { temp.delete(); done = 0L; }
        if (done > 0L) {
            try (InputStream input = new FileInputStream(temp)) {
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
        }
        if (done < size) {
            HttpsURLConnection connection = openConnection(
                    new URL(baseUrl + "/resolve/" + revision + "/" + filename), done);
            // A 206 means the server honoured the Range header. Any other success resends the
            // whole file, so the digest and count restart and the output opens without append,
            // truncating the .part file.
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!resumed) {
                digest.reset();
                done = 0L;
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temp, resumed)) {
                int count;
                long lastNotify = 0L;
                while ((count = input.read(buffer)) != -1) {
                    // Checked on every buffer so a stop request ends the transfer within one read.
                    if (stopRequested) throw new IOException("Stopped");
                    done += count;
                    // The overflowing chunk is neither hashed nor written; the length and hash
                    // check below decides.
                    if (done > size) break;   // server sends more than promised
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                    long now = System.currentTimeMillis();
                    if (now - lastNotify > 500L) {
                        lastNotify = now;
                        notifyListeners();
                    }
                }
                // Forces the written bytes to storage before they are checked and renamed.
                output.getFD().sync();
            } finally {
                connection.disconnect();
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
        // On a mismatch the .part file is deleted so the next run starts from zero, and the
        // ModelException means no automatic retry.
        if (temp.length() != size || !hex.toString().equals(sha256)) {
            temp.delete();
            throw new ModelException("The downloaded model file did not match its checksum.");
        }
        if (!temp.renameTo(target)) throw new ModelException("Storage is unavailable.");
    }

    private static HttpsURLConnection openConnection(URL url, long resumeFrom)
            throws IOException {
        // Redirects are followed by hand so each hop is checked against the host rule again; at
        // most six requests are made, and a redirect from the sixth fails.
        for (int i = 0; ; i++) {
            if (i == 6) throw new IOException("Too many redirects");
            String host = url.getHost().toLowerCase(Locale.US);
            boolean allowed = "https".equals(url.getProtocol()) && url.getUserInfo() == null
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && (host.equals("huggingface.co") || host.endsWith(".huggingface.co")
                    || host.endsWith(".hf.co"));
            if (!allowed) throw new IOException("Unexpected model host");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(45_000);
            connection.setRequestProperty("User-Agent", "1HelmModelDownloader/1");
            // Identity encoding keeps byte counts and Range offsets in terms of the raw file.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (resumeFrom > 0L)
                connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK
                    || code == HttpURLConnection.HTTP_PARTIAL) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // A code that is neither success nor redirect, or a redirect without Location, is an
            // IOException, which download treats as transient.
            if (code / 100 != 3 || location == null)
                throw new IOException("Model host returned " + code);
            // A relative Location resolves against the current URL.
            url = new URL(url, location);
        }
    }

    private static void deleteRecursively(File path) {
        // Children go first so each directory is empty when it is deleted; failed deletes are
        // ignored.
        if (path == null || !path.exists()) return;
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        path.delete();
    }

    static String formatMegabytes(long bytes) {
        // Rounded decimal megabytes: 229315072 bytes gives "229 MB".
        return String.format(Locale.US, "%d MB", Math.round(bytes / 1_000_000.0));
    }

    static void notifyListeners() {
        // Runs on the main thread; the copied list lets a listener add or remove itself during
        // onProgress.
        mainHandler.post(() -> {
            List<ProgressListener> snapshot;
            synchronized (listeners) { snapshot = new ArrayList<>(listeners); }
            for (ProgressListener l : snapshot) l.onProgress();
        });
    }
}
