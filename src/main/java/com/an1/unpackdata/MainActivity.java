/*
 * Runs an install screen that fetches a JSON manifest of zip archives, downloads each one with
 * HTTP range resume, extracts it into app-private storage and then starts the Unity player
 * activity. onCreate compares the stored version code with the installed one to choose between a
 * first install, an update, and a finished state that goes straight to the game. Preparation loads
 * a native library, asks its method for the manifest URL, downloads the manifest and asks the user
 * to confirm, and the confirmed download then runs on a worker thread. Completed archive names and
 * the done flag are kept in SharedPreferences, so an interrupted run skips finished archives.
 * Every view change is posted back to the UI thread.
 */
package com.an1.unpackdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Owns the whole install flow in one plain Activity, and hands off to the Unity activity and
 * finishes itself once the data is in place.
 */
public class MainActivity extends Activity {

    // Implemented in the native library; returns the manifest URL for the given version code
    private native String yrjrgpenkjzp(long versionCode);

    // ── Constants ──────────────────────────────────────────────────────────

    private static final String PREFS_NAME      = "installer_an1_prefs";
    /**
     * Set to true only after every manifest archive has been extracted; while it is true, onCreate
     * builds no UI and launches the game. It is reset to false when the version code changes.
     */
    private static final String KEY_DOWNLOAD_DONE   = "download_donev3";
    /**
     * String set of manifest names already downloaded and extracted: processAllFiles skips them,
     * recalcGlobalDownloaded adds up their sizes, and an update removes the whole set.
     */
    private static final String KEY_PROCESSED_FILES = "processed_files_set";
    /**
     * Version code stored at first install or after an update's cleanup; the read default of -1
     * marks that none was ever stored.
     */
    private static final String KEY_LAST_VERSION    = "last_version_code";

    /**
     * The connect and read limits for archive downloads; the read limit applies to each blocking
     * read rather than to the whole file.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS    = 30_000;
    /**
     * The manifest uses a shorter 7-second limit for both connect and read, so an unreachable
     * server reaches the retry dialog sooner.
     */
    private static final int MANIFEST_TIMEOUT_MS = 7_000;

    // Color palette
    private static final int COLOR_BG_TOP           = 0xFF0D0D1A;
    private static final int COLOR_BG_BOTTOM         = 0xFF1A1A2E;
    private static final int COLOR_ACCENT            = 0xFF6C63FF;
    private static final int COLOR_PROGRESS_BG       = 0xFF2A2A3E;
    private static final int COLOR_TEXT_PRIMARY      = 0xFFEEEEEE;
    private static final int COLOR_TEXT_SECONDARY    = 0xFF888899;
    private static final int COLOR_SUCCESS           = 0xFF4ADE80;
    private static final int COLOR_ERROR             = 0xFFEF4444;

    // ── Data classes ───────────────────────────────────────────────────────

    private static class FileEntry {
        /**
         * The name is both the archive's file name under the files directory and its key in the
         * processed set; the size in bytes is added to globalDownloaded once the archive is
         * finished.
         */
        final String name;
        final String url;
        final long   size;
        FileEntry(String n, String u, long s) { name = n; url = u; size = s; }
    }

    // ── State ──────────────────────────────────────────────────────────────

    private SharedPreferences prefs;
    /**
     * Set by the native method on the UI thread and read by downloadManifest on a worker thread.
     */
    private String            manifestUrl;
    /**
     * Null until downloadManifest succeeds; processAllFiles and recalcGlobalDownloaded both
     * iterate it.
     */
    private List<FileEntry>   manifestFiles;
    /**
     * globalTotal comes from the manifest's totalSize rather than from summing entry sizes.
     * globalDownloaded is the byte sum of finished entries, and in-flight progress adds the
     * current file's bytes on top of it.
     */
    private long              globalTotal      = 0;
    private long              globalDownloaded = 0;
    /**
     * True when a stored version exists and differs from the installed one. It selects the update
     * wording and makes startDownloadProcess clear assetpacks first, and it is cleared once that
     * cleanup is done.
     */
    private boolean           isUpdateMode     = false;

    // ── Views ──────────────────────────────────────────────────────────────

    private LinearLayout contentLayout;
    private TextView     titleText;
    private TextView     statusText;
    private TextView     percentText;
    private TextView     detailText;
    /**
     * Its width is set in pixels by updateProgressUI as a fraction of the parent track's width.
     */
    private View         progressFill;

    // ─────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 24, TLS 1.2 is enabled manually.
        enableTls12OnOldAndroid();

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        long currentVersion = getAppVersionCode();
        // A value of -1 means no version has been stored yet, which marks the first launch of this
        // installer.
        long lastVersion    = prefs.getLong(KEY_LAST_VERSION, -1);

        // Update mode needs a stored version, a readable installed version (getAppVersionCode
        // returns -1 on failure) and a difference between them. For example, stored 41 with
        // installed 42 gives update mode, while stored 42 with installed 42 does not.
        boolean firstInstall = (lastVersion == -1L);
        isUpdateMode = !firstInstall
                && currentVersion != -1L
                && lastVersion != currentVersion;

        // Clearing the done flag and the processed set forces every archive to be fetched again.
        // The stored version is not advanced here but only after assetpacks is cleaned in
        // startDownloadProcess, so quitting before that leaves update mode on for the next launch.
        if (isUpdateMode) {
            prefs.edit()
                    .putBoolean(KEY_DOWNLOAD_DONE, false)
                    .remove(KEY_PROCESSED_FILES)
                    .apply();
        }

        // On first install the current version is stored at once, so a later launch with the same
        // version is not treated as an update even if the download never finished.
        if (firstInstall) {
            prefs.edit().putLong(KEY_LAST_VERSION, currentVersion).apply();
        }

        // Once the done flag is set, the game starts without any UI. createUI must run before
        // startPreparation because updateStatus and the dialogs touch statusText and progressFill.
        if (prefs.getBoolean(KEY_DOWNLOAD_DONE, false)) {
            launchGame();
            return;
        }

        createUI(isUpdateMode);
        startPreparation();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  TLS for API < 24
    // ─────────────────────────────────────────────────────────────────────

    private void enableTls12OnOldAndroid() {
        // On API 24 and above nothing changes. Below that, the default HTTPS socket factory is
        // replaced with a Tls12SocketFactory around a TLSv1.2 context, so every later
        // HttpsURLConnection uses it; a failure is only logged and the platform default stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Passing null key managers, trust managers and random source selects the platform
                // defaults for each.
                sc.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(
                        new Tls12SocketFactory(sc.getSocketFactory())
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Preparation (manifest)
    // ─────────────────────────────────────────────────────────────────────

    private void startPreparation() {
        // The work takes three hops: a worker thread loads the native library, the UI thread calls
        // the native method for the manifest URL, and a second worker thread fetches the manifest.
        // A failure in either of the first two hops ends in the fatal dialog, which offers only
        // Exit.
        new Thread(() -> {
            updateStatus("Initializing…");

            try {
                // The library must load before the native method is called. The Retry path calls
                // startPreparation again and so calls loadLibrary again for the same name.
                System.loadLibrary("Notnolib");
            } catch (final UnsatisfiedLinkError e) {
                e.printStackTrace();
                showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                return;
            }

            runOnUiThread(() -> {
                try {
                    // The installed version code is passed in. Throwable is caught so that linkage
                    // errors from the native call are reported in the dialog rather than crashing
                    // the app.
                    manifestUrl = yrjrgpenkjzp(getAppVersionCode());
                } catch (final Throwable e) {
                    e.printStackTrace();
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }

                // A null or empty URL is handled the same way as a failed call.
                if (manifestUrl == null || manifestUrl.isEmpty()) {
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }

                // This lambda runs on the UI thread, so the network step is moved back onto a new
                // worker thread.
                new Thread(this::continuePreparation).start();
            });
        }).start();
    }

    private void continuePreparation() {
        updateStatus("Connecting…");
        // Any manifest failure, including a non-2xx status or malformed JSON, shows the connection
        // dialog, whose Retry restarts the whole preparation.
        try {
            downloadManifest();
        } catch (final Exception e) {
            e.printStackTrace();
            showConnectionErrorDialog(true);
            return;
        }

        // Progress from an earlier interrupted run is counted before the confirmation, so the
        // dialog asks only for the remaining bytes.
        recalcGlobalDownloaded();
        showConfirmDialog();
    }

    private void downloadManifest() throws Exception {
        HttpURLConnection c = null;
        try {
            // The body must be an object with a long totalSize and a files array of objects with
            // name, url and size. A missing key throws JSONException, which continuePreparation
            // reports as a connection failure.
            c = (HttpURLConnection) new URL(manifestUrl).openConnection();
            c.setConnectTimeout(MANIFEST_TIMEOUT_MS);
            c.setReadTimeout(MANIFEST_TIMEOUT_MS);
            c.setRequestMethod("GET");
            c.setInstanceFollowRedirects(true);

            int code = c.getResponseCode();
            // Any status outside 2xx, such as 304 or 404, is thrown as an error.
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the body is joined into one line; JSON does
                    // not depend on them because outside strings they are only whitespace.
                    sb.append(line);
                }
            } finally {
                reader.close();
            }

            JSONObject manifest = new JSONObject(sb.toString());
            globalTotal = manifest.getLong("totalSize");

            JSONArray arr = manifest.getJSONArray("files");
            List<FileEntry> files = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                files.add(new FileEntry(
                        o.getString("name"),
                        o.getString("url"),
                        o.getLong("size")
                ));
            }
            // The list is assigned only after the whole array has parsed, so a parse failure
            // leaves the previous value in place.
            manifestFiles = files;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Download pipeline
    // ─────────────────────────────────────────────────────────────────────

    private void startDownloadProcess() {
        // Runs the whole pipeline on one worker thread. Any exception shows the connection dialog,
        // whose Retry calls this method again and resumes from the processed set and any .part
        // file.
        new Thread(() -> {
            try {
                if (isUpdateMode) {
                    updateStatus("Cleaning old data…");
                    // Old extracted data lives under files/assetpacks, and only its contents are
                    // deleted. The new version is then stored so that a restart is no longer in
                    // update mode.
                    deleteDirectoryContents(new File(getFilesDir(), "assetpacks"));
                    prefs.edit().putLong(KEY_LAST_VERSION, getAppVersionCode()).apply();
                    isUpdateMode = false;
                }

                processAllFiles();

                // Reached only when processAllFiles returns normally, so a thrown exception leaves
                // the flag false.
                prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).apply();

                runOnUiThread(() -> {
                    statusText.setText("Ready!");
                    statusText.setTextColor(COLOR_SUCCESS);
                    percentText.setTextColor(COLOR_SUCCESS);
                    progressFill.setBackground(
                            createRoundRectDrawable(COLOR_SUCCESS, dp(3)));
                });
                // A short pause lets the success colours show before the activity is replaced.
                Thread.sleep(800);

                launchGame();

            } catch (Exception e) {
                e.printStackTrace();
                showConnectionErrorDialog(false);
            }
        }).start();
    }

    private void processAllFiles() throws Exception {
        // completed is incremented before the check so the status shows a 1-based position; for
        // example, the third of five archives reads "(3/5)" whether it is skipped or downloaded.
        int total     = manifestFiles.size();
        int completed = 0;

        for (FileEntry f : manifestFiles) {
            completed++;

            // Skipped archives need no progress update because recalcGlobalDownloaded has already
            // counted them.
            if (isFileProcessed(f.name)) {
                updateStatus("Skipping " + f.name + " (" + completed + "/" + total + ")");
                continue;
            }

            updateStatus("Downloading " + f.name + " (" + completed + "/" + total + ")");
            processZip(f);
            // An archive is marked only after both download and extraction succeed, so a failure
            // during extraction makes a retry download and extract it again.
            markFileProcessed(f.name);

            // The sum is captured in a final local because the lambda runs later on the UI thread.
            // For example, 300 MB done plus a 120 MB archive posts 420 MB.
            final long snapshot = globalDownloaded + f.size;
            globalDownloaded = snapshot;
            runOnUiThread(() -> updateProgressUI(snapshot, globalTotal));
        }
    }

    private void processZip(FileEntry f) throws Exception {
        File filesDir = getFilesDir();
        // Partial downloads live in files/temp as NAME.part, and the finished archive sits at
        // files/NAME until it is extracted.
        File tempDir  = new File(filesDir, "temp");
        if (!tempDir.exists()) tempDir.mkdirs();

        // Both paths go through resolveInside, so a manifest name containing ../ throws
        // SecurityException instead of writing elsewhere.
        File outFile = resolveInside(filesDir, f.name);
        File partFile = resolveInside(tempDir, f.name + ".part");

        downloadFileWithResume(f, outFile, partFile);

        updateStatus("Extracting " + f.name + "…");
        // Archives extract into the root of the files directory, so their internal paths decide
        // where data lands; an entry assetpacks/x ends up in files/assetpacks/x.
        unzipFile(outFile, filesDir);

        // After a successful rename the part file no longer exists, so its delete normally does
        // nothing.
        outFile.delete();
        partFile.delete();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Download with resume
    // ─────────────────────────────────────────────────────────────────────

    private void downloadFileWithResume(FileEntry f, File finalFile, File partFile)
            throws Exception {

        // An archive left at its final path by an earlier run, downloaded but not yet extracted,
        // is reused without any network access.
        if (finalFile.exists()) return;

        // An existing .part file's length becomes the Range start, and baseForUi shows that head
        // start in the bar right away.
        long resumeBytes = partFile.exists() ? partFile.length() : 0L;
        final long baseForUi = resumeBytes;

        runOnUiThread(() -> updateProgressUI(globalDownloaded + baseForUi, globalTotal));

        Exception lastEx = null;

        // Up to five attempts are made, with a one-second pause after each failure. resumeBytes is
        // re-read from the .part length after a failure, so the next attempt continues from the
        // bytes that actually reached disk.
        for (int attempt = 0; attempt < 5; attempt++) {
            HttpURLConnection c = null;
            InputStream       in = null;
            FileOutputStream  fos = null;

            try {
                c = (HttpURLConnection) new URL(f.url).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                c.setRequestMethod("GET");
                c.setInstanceFollowRedirects(true);

                if (resumeBytes > 0) {
                    // Requests an open-ended range from the first missing byte, for example
                    // bytes=1048576- after 1 MiB is on disk.
                    c.setRequestProperty("Range", "bytes=" + resumeBytes + "-");
                }

                int code = c.getResponseCode();

                // A 200 carries a full body and a 206 a partial one; any other status, including
                // 416, counts as a failed attempt.
                if (code != 200 && code != 206) {
                    throw new Exception("HTTP " + code);
                }

                long expectedLen = -1L;
                // Server ignored the Range header: start over
                if (resumeBytes > 0 && code == 200) {
                    // Resetting resumeBytes also makes the stream below open without append, which
                    // truncates the stale .part file.
                    resumeBytes = 0L;
                }

                // Content-Length covers only this response, so the expected total adds the resumed
                // offset. For example, 40 MB on disk plus a 60 MB remainder expects 100 MB; an
                // unknown length of -1 skips both size checks.
                long remaining = getContentLengthCompat(c);
                if (remaining > 0) {
                    expectedLen = resumeBytes + remaining;
                }

                in  = c.getInputStream();
                // Appends only when continuing a range response; otherwise the file is overwritten
                // from byte zero.
                fos = new FileOutputStream(partFile, resumeBytes > 0);

                byte[] buf      = new byte[8192];
                long   lastUiMs = System.currentTimeMillis();

                int len;
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    resumeBytes += len;

                    long now = System.currentTimeMillis();
                    // UI updates are throttled to one per 150 ms or so. The amount shown is
                    // globalDownloaded plus this file's bytes so far.
                    if (now - lastUiMs > 150) {
                        lastUiMs = now;
                        final long snap = resumeBytes;
                        runOnUiThread(() -> updateProgressUI(globalDownloaded + snap, globalTotal));
                    }
                }

                // The streams are closed before the size checks so that partFile.length() reflects
                // every byte written. Nulling the fields keeps the finally block from closing them
                // a second time.
                fos.flush();
                closeQuietly(fos); fos = null;
                closeQuietly(in);  in  = null;
                c.disconnect();    c   = null;

                // A short body that ends without an exception still fails the attempt, and the
                // bytes kept in .part are resumed on the next one.
                if (expectedLen > 0 && resumeBytes < expectedLen) {
                    throw new Exception("Incomplete download: got " + resumeBytes
                            + " of " + expectedLen + " bytes");
                }

                if (expectedLen > 0 && partFile.length() != expectedLen) {
                    throw new Exception("File size mismatch: expected " + expectedLen
                            + ", got " + partFile.length());
                }

                // Move completed file into place
                if (!partFile.renameTo(finalFile)) {
                    // When the rename fails, the bytes are copied to the final path and the part
                    // file is removed.
                    copyFile(partFile, finalFile);
                    partFile.delete();
                }

                return;

            } catch (Exception ex) {
                lastEx = ex;
                ex.printStackTrace();
                // An interrupt during the pause is swallowed and the loop goes on to the next
                // attempt.
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                resumeBytes = partFile.exists() ? partFile.length() : 0L;
            } finally {
                closeQuietly(fos);
                closeQuietly(in);
                if (c != null) c.disconnect();
            }
        }

        // The exception from the last attempt is attached as the cause of the final failure.
        if (lastEx != null) {
            throw new Exception("Failed download: " + f.url, lastEx);
        }
        throw new Exception("Failed download: " + f.url);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  ZIP extraction
    // ─────────────────────────────────────────────────────────────────────

    private void unzipFile(File zipFile, File outputDir) throws Exception {
        // Entries are streamed one by one, and each is written out in full before the next header
        // is read.
        byte[]         buf = new byte[8192];
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        try {
            // Canonical paths resolve ".." and symbolic links. An entry such as ../x therefore
            // resolves outside the directory and aborts the whole extraction, while an entry
            // resolving exactly to the output directory is allowed.
            String outputPath = outputDir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File outFile = new File(outputDir, entry.getName());
                // The check adds a separator to the prefix so that a sibling path such as files2
                // does not pass as being inside files.
                String outPath = outFile.getCanonicalPath();
                // Reject entries that resolve outside the output directory
                if (!outPath.equals(outputPath) && !outPath.startsWith(outputPath + File.separator)) {
                    throw new SecurityException("Zip-slip found: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Parent directories are created here because a file entry can arrive without
                    // a directory entry before it.
                    outFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(outFile);
                    try {
                        int len;
                        // Here read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((len = zin.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    } finally {
                        closeQuietly(fos);
                    }
                }
                zin.closeEntry();
            }
        } finally {
            closeQuietly(zin);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────

    private long getAppVersionCode() {
        // Returns -1 when the package lookup fails. On API 28 and above the long version code is
        // used, and older releases read the int field.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getPackageManager()
                        .getPackageInfo(getPackageName(), 0).getLongVersionCode();
            } else {
                return getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }
    }

    private void recalcGlobalDownloaded() {
        // Rebuilt from the processed set and the manifest sizes. For example, entries of 100, 200
        // and 50 bytes with the first and last processed give 150.
        globalDownloaded = 0;
        for (FileEntry f : manifestFiles) {
            if (isFileProcessed(f.name)) globalDownloaded += f.size;
        }
    }

    private boolean isFileProcessed(String name) {
        Set<String> processed = prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<>());
        return processed.contains(name);
    }

    private void markFileProcessed(String name) {
        // The stored set is copied before it is changed, because the instance returned by
        // getStringSet must not be modified and saving that same instance may not persist the
        // change.
        Set<String> processed = new HashSet<>(
                prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<>()));
        processed.add(name);
        prefs.edit().putStringSet(KEY_PROCESSED_FILES, processed).apply();
    }

    private void launchGame() {
        // Posts to the UI thread so any thread can call it. finish removes the installer, so Back
        // from the game does not return here.
        runOnUiThread(() -> {
            startActivity(new Intent(this, UnityPlayerActivity.class));
            finish();
        });
    }

    private void updateStatus(String msg) {
        // Posted to the UI thread because the pipeline calls this from worker threads; statusText
        // must already exist.
        runOnUiThread(() -> statusText.setText(msg));
    }

    /** Updates the percent label, the size label and the fill bar. */
    private void updateProgressUI(long downloaded, long total) {
        // A zero or negative total leaves the views untouched, and downloaded is capped so the bar
        // stops at 100%. For example, 150 MB of 600 MB gives (150*100)/600 = 25%; the
        // multiplication is done in long so large byte counts do not overflow.
        if (total <= 0) return;
        if (downloaded > total) downloaded = total;
        final int pct = (int) ((downloaded * 100L) / total);

        percentText.setText(pct + "%");
        detailText.setText(formatSize(downloaded) + " / " + formatSize(total));

        // Resize the fill view to the percentage of the track width
        progressFill.post(() -> {
            // Posting defers the change until after layout, so the track width is known. A 300 px
            // track at 25% gives a 75 px fill, and the fill never drops below 4 dp.
            View track = (View) progressFill.getParent();
            int trackWidth = track.getWidth();
            int fillWidth  = (int) (trackWidth * (pct / 100f));
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) progressFill.getLayoutParams();
            lp.width = Math.max(fillWidth, dp(4)); // minimum visible width
            progressFill.setLayoutParams(lp);
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  UI — built programmatically
    // ─────────────────────────────────────────────────────────────────────

    private void createUI(boolean updateMode) {
        // Builds the screen in code: a gradient root holding a centred vertical column with the
        // icon, title, status, progress track, percent and detail text.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.setBackground(new GradientBgDrawable(COLOR_BG_TOP, COLOR_BG_BOTTOM));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(32), 0, dp(32), 0);

        FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cparams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(cparams);

        // Icon circle
        TextView icon = new TextView(this);
        icon.setText("\u2193");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        icon.setTextColor(COLOR_ACCENT);
        icon.setGravity(Gravity.CENTER);
        // Alpha 0x1A (26 of 255) makes the circle a faint tint of the accent colour behind the
        // arrow.
        icon.setBackground(createCircleDrawable(COLOR_ACCENT, 0x1A));
        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(dp(72), dp(72));
        iparams.gravity = Gravity.CENTER;
        iparams.bottomMargin = dp(24);
        icon.setLayoutParams(iparams);

        titleText = new TextView(this);
        titleText.setText(updateMode ? "Updating…" : "Downloading…");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tparams.gravity = Gravity.CENTER;
        tparams.bottomMargin = dp(8);
        titleText.setLayoutParams(tparams);

        statusText = new TextView(this);
        statusText.setText("Preparing…");
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusText.setTextColor(COLOR_TEXT_SECONDARY);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stparams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        stparams.gravity = Gravity.CENTER;
        stparams.bottomMargin = dp(28);
        statusText.setLayoutParams(stparams);

        // Custom progress bar: track FrameLayout + fill View
        FrameLayout track = new FrameLayout(this);
        // The track is 6 dp tall with a 3 dp corner radius, so its ends are fully rounded.
        LinearLayout.LayoutParams trparams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(6));
        trparams.gravity = Gravity.CENTER;
        trparams.bottomMargin = dp(12);
        track.setLayoutParams(trparams);
        track.setBackground(createRoundRectDrawable(COLOR_PROGRESS_BG, dp(3)));

        progressFill = new View(this);
        FrameLayout.LayoutParams fparams =
                new FrameLayout.LayoutParams(0, MATCH_PARENT);
        progressFill.setLayoutParams(fparams);
        progressFill.setBackground(createRoundRectDrawable(COLOR_ACCENT, dp(3)));
        track.addView(progressFill);

        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentText.setTextColor(COLOR_TEXT_SECONDARY);
        percentText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ptparams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ptparams.gravity = Gravity.CENTER;
        ptparams.bottomMargin = dp(6);
        percentText.setLayoutParams(ptparams);

        detailText = new TextView(this);
        detailText.setText("");
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detailText.setTextColor(COLOR_TEXT_SECONDARY);
        detailText.setGravity(Gravity.CENTER);

        contentLayout.addView(icon);
        contentLayout.addView(titleText);
        contentLayout.addView(statusText);
        contentLayout.addView(track);
        contentLayout.addView(percentText);
        contentLayout.addView(detailText);

        root.addView(contentLayout);
        setContentView(root);
        animateEntrance(contentLayout);
    }

    private void animateEntrance(View v) {
        // The shared interpolator gives both children the same decelerating 600 ms curve. The
        // column fades in while sliding up from 15% of its own height below its final position.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator(1.5f));
        set.setDuration(600);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        TranslateAnimation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0.15f,
                TranslateAnimation.RELATIVE_TO_SELF, 0
        );
        set.addAnimation(alpha);
        set.addAnimation(slide);
        v.startAnimation(set);
    }

    private int dp(int v) {
        // Converts density-independent pixels to pixels for the current screen, truncating toward
        // zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics());
    }

    /**
     * The circle is centred in the bounds with a radius equal to the smaller centre coordinate,
     * which is half the shorter side when the bounds start at zero. The alpha argument replaces
     * the colour's own alpha, and setAlpha and setColorFilter have no effect.
     */
    private Drawable createCircleDrawable(final int color, final int alpha) {
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                p.setColor(color);
                p.setAlpha(alpha);
                c.drawCircle(getBounds().centerX(), getBounds().centerY(),
                        Math.min(getBounds().centerX(), getBounds().centerY()), p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Fills the whole bounds as a single rounded rectangle with the given corner radius,
     * allocating a new RectF on each draw.
     */
    private Drawable createRoundRectDrawable(final int color, final int radius) {
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                p.setColor(color);
                c.drawRoundRect(new android.graphics.RectF(getBounds()), radius, radius, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Draws a vertical gradient from the top colour at y 0 to the bottom colour at the bounds
     * height. The shader is rebuilt on each draw so it follows size changes, and the drawable
     * reports OPAQUE because it fills every pixel.
     */
    private static class GradientBgDrawable extends Drawable {
        private final int colorTop, colorBottom;
        private final Paint p = new Paint();
        GradientBgDrawable(int top, int bottom) { colorTop = top; colorBottom = bottom; }
        @Override public void draw(Canvas c) {
            android.graphics.LinearGradient g = new android.graphics.LinearGradient(
                    0, 0, 0, getBounds().height(), colorTop, colorBottom, android.graphics.Shader.TileMode.CLAMP);
            p.setShader(g);
            c.drawRect(getBounds(), p);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /** Formats a byte count into a human-readable string (KB / MB / GB). */
    private String formatSize(long bytes) {
        // Uses 1024-based steps with a different precision for each unit: 512 gives "512 B", 1536
        // gives "1.5 KB", 157286400 gives "150 MB" and 2684354560 gives "2.50 GB". Locale.US keeps
        // a dot as the decimal separator.
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(java.util.Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(java.util.Locale.US, "%.0f MB", mb);
        double gb = mb / 1024.0;
        return String.format(java.util.Locale.US, "%.2f GB", gb);
    }

    /** Returns Content-Length as a long, preferring the native long API on API 24+. */
    private long getContentLengthCompat(HttpURLConnection c) {
        // Below API 24 the header is parsed by hand, because getContentLength returns an int and
        // reports -1 for lengths above Integer.MAX_VALUE. It falls back to getContentLength when
        // the header is missing or unparsable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return c.getContentLengthLong();
        }
        String header = c.getHeaderField("Content-Length");
        if (header != null) {
            try { return Long.parseLong(header); } catch (NumberFormatException ignored) {}
        }
        return c.getContentLength();
    }

    /** Resolves a name against a base directory, rejecting names that leave it. */
    private File resolveInside(File baseDir, String name) throws Exception {
        // The canonical path must continue past the base and a separator, so "a/b.zip" passes
        // while "../x" and a name resolving to the base itself are rejected.
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new SecurityException("Invalid file name: " + name);
        }
        return file;
    }

    private void closeQuietly(Closeable c) {
        // Null is skipped and close failures are discarded, which suits finally blocks.
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) {}
    }

    private void deleteDirectoryContents(File dir) {
        // Recurses depth-first so each subdirectory is emptied before it is deleted. The directory
        // passed in is kept, and failed deletes are ignored.
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteDirectoryContents(f);
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    private void copyFile(File src, File dst) throws Exception {
        // Called only when a rename fails; it overwrites dst.
        FileInputStream  fis = new FileInputStream(src);
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
            fos.flush();
        } finally {
            closeQuietly(fos);
            closeQuietly(fis);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Dialogs
    // ─────────────────────────────────────────────────────────────────────

    private void showConnectionErrorDialog(final boolean isPreparation) {
        // Retry repeats the step that failed: preparation reloads the library and refetches the
        // manifest, and otherwise the download pipeline restarts and resumes. The dialog cannot be
        // dismissed without a choice.
        runOnUiThread(() ->
                new AlertDialog.Builder(this)
                        .setTitle("Connection Error")
                        .setMessage("Could not connect to the server. "
                                + "Please check your internet connection and try again.")
                        .setCancelable(false)
                        .setPositiveButton("Retry", (d, w) -> {
                            if (isPreparation) startPreparation();
                            else startDownloadProcess();
                        })
                        .setNegativeButton("Exit", (d, w) -> finish())
                        .show()
        );
    }

    private void showFatalErrorDialog(final String message) {
        // Also turns the status text and the bar red, and Exit is the only way out.
        runOnUiThread(() -> {
            statusText.setText("Error");
            statusText.setTextColor(COLOR_ERROR);
            progressFill.setBackground(createRoundRectDrawable(COLOR_ERROR, dp(3)));
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Exit", (d, w) -> finish())
                    .show();
        });
    }

    private void showConfirmDialog() {
        // Shows the remaining size; for example, a total of 800 MB with 300 MB done asks for 500
        // MB. When nothing remains, the full total is shown instead.
        long needed = globalTotal - globalDownloaded;
        if (needed <= 0) needed = globalTotal;
        final String sizeStr = formatSize(needed);

        // The texts are built on the calling worker thread, and only the dialog itself is posted
        // to the UI thread.
        final String title = isUpdateMode ? "Update Required" : "Data Download Required";
        final String message = isUpdateMode
                ? "A new version is available. Old data will be removed and "
                        + sizeStr + " re-downloaded. Continue?"
                : "To start the game, " + sizeStr + " of data must be downloaded. Begin download?";

        runOnUiThread(() ->
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Start Download", (d, w) -> startDownloadProcess())
                        .setNegativeButton("Exit",           (d, w) -> finish())
                        .show()
        );
    }
}
