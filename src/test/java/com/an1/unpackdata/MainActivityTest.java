/*
 * Runs MainActivity under Robolectric against a JDK HttpServer on a free loopback port, whose
 * address the app receives through the unpackdata.server system property. Each test presets
 * SharedPreferences, part files under filesDir/temp and the served files. It then builds the
 * activity and answers its dialogs through waitForDialog and click, which idle the main looper
 * while the app's own threads run for real. The server logs each request's path and Range header
 * into requests, so tests can check what was fetched and from which byte. waitForGame confirms
 * that the activity finished and started UnityPlayerActivity.
 */
package com.an1.unpackdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of MainActivity, started as Robolectric starts the launcher, against a content server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * serveManifest gives the i-th file (i+1) MB, so two zips add up to 1 + 2 = 3 MB, which is the
     * figure the dialogs show.
     */
    private static final long MB = 1024 * 1024;
    /**
     * Forms the manifest path "/1/manifest.json"; storing VERSION_CODE + 1 in prefs makes a start
     * count as an update.
     */
    private static final long VERSION_CODE = 1; // src/main/AndroidManifest.xml

    private HttpServer server;
    private String base;
    /** Path to body; a missing path answers 404. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "path Range" of each request, in order. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * When false, the server ignores Range and answers 200 with the whole body. It is volatile
     * because the handler reads it on the server's thread.
     */
    private volatile boolean honorRange = true;

    private File filesDir;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            // A request without a Range header is logged as "/a.zip null", which the assertions
            // match on.
            requests.add(path + " " + range);
            byte[] body = files.get(path);
            int code = 200;
            if (body == null) {
                code = 404;
                body = new byte[0];
            } else if (range != null && honorRange) {
                // Only the open-ended form is understood: "bytes=10-" gives 10, and the reply is
                // the body from byte 10 with status 206.
                int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                body = Arrays.copyOfRange(body, from, body.length);
                code = 206;
            }
            // A length of -1 tells HttpServer there is no body, which the 404 case needs;
            // otherwise the exact length is sent.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any activity is built and cleared in tearDown, so each test points the app at
        // its own server.
        System.setProperty("unpackdata.server", base);

        Context context = RuntimeEnvironment.getApplication();
        filesDir = context.getFilesDir();
        // This is the same preference file the app uses, so tests can preset its keys and check
        // them afterwards.
        prefs = context.getSharedPreferences("installer_an1_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty("unpackdata.server");
        server.stop(0);
    }

    // ── First start ───────────────────────────────────────────────────────

    @Test
    public void firstStartAsksToDownloadTheManifestsSizeAndExitCloses() throws Exception {
        serveManifest(zip("a.txt", "A"), zip("b.txt", "B"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Checked right after setup, while the manifest fetch is still running.
        assertTrue(shows(activity, "Downloading…"));
        // The version code is already stored before the user answers the dialog.
        assertEquals(VERSION_CODE, prefs.getLong("last_version_code", -1));
        AlertDialog dialog = waitForDialog("Data Download Required");
        // 3 MB comes from the manifest's totalSize (1 MB + 2 MB), not from the tiny zips actually
        // served.
        assertEquals("To start the game, 3 MB of data must be downloaded. Begin download?",
                shadowOf(dialog).getMessage().toString());
        assertTrue(requests.contains("/" + VERSION_CODE + "/manifest.json null"));

        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    // ── Download and install ──────────────────────────────────────────────

    @Test
    public void startDownloadUnzipsEachFileThenStartsTheGame() throws Exception {
        serveManifest(zip("data/a.txt", "A"), zip("data/b.txt", "B"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(waitForDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);
        waitForGame(activity);

        assertEquals("A", read(new File(filesDir, "data/a.txt")));
        assertEquals("B", read(new File(filesDir, "data/b.txt")));
        // After installing, the archives are gone from filesDir and no part file is left in temp.
        assertFalse(new File(filesDir, "a.zip").exists());
        assertFalse(new File(filesDir, "temp/b.zip.part").exists());
        assertTrue(prefs.getBoolean("download_donev3", false));
        // Each unpacked archive name ends up in processed_files_set.
        assertEquals(new HashSet<>(Arrays.asList("a.zip", "b.zip")),
                prefs.getStringSet("processed_files_set", null));
        assertTrue(shows(activity, "Ready!"));
        assertTrue(shows(activity, "100%"));
        assertTrue(shows(activity, "3 MB / 3 MB"));
    }

    // ── Later starts ──────────────────────────────────────────────────────

    @Test
    public void laterStartGoesStraightToTheGame() {
        // A matching version code plus download_donev3 means there is nothing to fetch.
        prefs.edit().putLong("last_version_code", VERSION_CODE).putBoolean("download_donev3", true).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        waitForGame(activity);
        // Not even the manifest is requested.
        assertTrue(requests.isEmpty());
    }

    // ── Resume ────────────────────────────────────────────────────────────

    @Test
    public void resumeSkipsDoneFilesAndContinuesThePartWithRange() throws Exception {
        byte[] b = zip("b.txt", "B");
        serveManifest(zip("a.txt", "A"), b);
        // a.zip counts as done, and b.zip already has its first 10 bytes in temp/b.zip.part.
        prefs.edit().putLong("last_version_code", VERSION_CODE)
                .putStringSet("processed_files_set", Collections.singleton("a.zip")).commit();
        writePart("b.zip", b, 10);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = waitForDialog("Data Download Required");
        // Only b.zip's 2 MB is still counted.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" 2 MB "));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForGame(activity);

        // a.zip is never requested, and b.zip is asked for from byte 10, the length of the part
        // file.
        assertEquals(Arrays.asList("/1/manifest.json null", "/b.zip bytes=10-"), requests);
        assertEquals("B", read(new File(filesDir, "b.txt")));
        // a.zip is not fetched or unpacked again, so a.txt never appears.
        assertFalse(new File(filesDir, "a.txt").exists());
    }

    @Test
    public void resumeStartsOverWhenTheServerIgnoresRange() throws Exception {
        byte[] a = zip("a.txt", "A");
        serveManifest(a);
        // The server now answers the range request with 200 and the full body.
        honorRange = false;
        writePart("a.zip", a, 10);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(waitForDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);
        waitForGame(activity);

        // The app still asked to resume from byte 10, yet a.txt unpacks correctly, so the 10 saved
        // bytes were not put in front of the full body.
        assertTrue(requests.contains("/a.zip bytes=10-"));
        assertEquals("A", read(new File(filesDir, "a.txt")));
    }

    // ── Update ────────────────────────────────────────────────────────────

    @Test
    public void newVersionCodeClearsOldDataAndDownloadsAllAgain() throws Exception {
        serveManifest(zip("assetpacks/a.txt", "new"), zip("b.txt", "B"));
        // The stored code differs from VERSION_CODE, so this start counts as an update even though
        // download_donev3 and processed_files_set say everything is done.
        prefs.edit().putLong("last_version_code", VERSION_CODE + 1).putBoolean("download_donev3", true)
                .putStringSet("processed_files_set", new HashSet<>(Arrays.asList("a.zip", "b.zip"))).commit();
        File old = new File(filesDir, "assetpacks/old/old.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shows(activity, "Updating…"));
        AlertDialog dialog = waitForDialog("Update Required");
        assertEquals("A new version is available. Old data will be removed and 3 MB re-downloaded. Continue?",
                shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForGame(activity);

        assertEquals(VERSION_CODE, prefs.getLong("last_version_code", -1));
        assertFalse(old.exists());
        // Only the new a.txt remains under assetpacks; the old directory is gone.
        assertArrayEquals(new String[] { "a.txt" }, new File(filesDir, "assetpacks").list());
        // Both archives are downloaded again from the start, without Range.
        assertTrue(requests.containsAll(Arrays.asList("/a.zip null", "/b.zip null")));
    }

    // ── Errors ────────────────────────────────────────────────────────────

    @Test
    public void noManifestUrlShowsTheFatalError() {
        // Removes the server address set in setUp, so the app has no manifest URL.
        System.clearProperty("unpackdata.server");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = waitForDialog("Error");
        assertEquals("Failed to initialize. Please reinstall the app.", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manifestThatFailsOffersRetryThatPreparesAgain() throws Exception {
        // Nothing is served yet, so the manifest request gets a 404.
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog error = waitForDialog("Connection Error");
        // The manifest is served before the click, so the retry finds it.
        serveManifest(zip("a.txt", "A"));
        click(error, AlertDialog.BUTTON_POSITIVE);

        waitForDialog("Data Download Required");
    }

    @Test
    public void fileThatFailsFiveTimesOffersRetryThatDownloadsAgain() throws Exception {
        byte[] a = zip("a.txt", "A");
        serveManifest(a);
        // a.zip stays listed in the manifest but now answers 404.
        files.remove("/a.zip");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(waitForDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);

        AlertDialog error = waitForDialog("Connection Error");
        // Five requests for a.zip, none with Range, come before the error dialog appears.
        assertEquals(5, Collections.frequency(requests, "/a.zip null"));
        files.put("/a.zip", a);
        click(error, AlertDialog.BUTTON_POSITIVE);
        waitForGame(activity);
        assertEquals("A", read(new File(filesDir, "a.txt")));
    }

    @Test
    public void namesThatLeaveTheAppsFilesAreRefused() throws Exception {
        // The parent of filesDir is where both escape attempts would land.
        File outside = filesDir.getParentFile();
        serveManifest(zip("b.txt", "B"));
        // Renames the manifest entry a.zip to "../escape.zip", which as a path would resolve
        // outside filesDir.
        files.compute("/" + VERSION_CODE + "/manifest.json", (path, json) -> new String(json, StandardCharsets.UTF_8)
                .replace("\"a.zip\"", "\"../escape.zip\"").getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(MainActivity.class).setup();
        click(waitForDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);
        waitForDialog("Connection Error");
        assertFalse(new File(outside, "escape.zip").exists());

        // This time the archive name is normal, but its zip entry "../evil.txt" points outside
        // filesDir.
        serveManifest(zip("../evil.txt", "X"));
        Robolectric.buildActivity(MainActivity.class).setup();
        click(waitForDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);
        waitForDialog("Connection Error");
        assertFalse(new File(outside, "evil.txt").exists());
    }

    // ── TLS 1.2 below Android 7.0 ─────────────────────────────────────────

    @Test
    public void belowApi24HttpsSocketsHaveTls12Enabled() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // While installed at position 1, this provider serves SSLContext.getInstance("TLSv1.2")
        // with OldAndroidTls, whose sockets have TLS 1.2 turned off.
        Provider oldAndroid = new Provider("OldAndroidTls", 1.0, "TLSv1.2 contexts whose sockets enable no TLS 1.2") {{
            putService(new Service(this, "SSLContext", "TLSv1.2", OldAndroidTls.class.getName(), null, null) {
                @Override public Object newInstance(Object parameter) { return new OldAndroidTls(); }
            });
        }};
        Security.insertProviderAt(oldAndroid, 1);
        prefs.edit().putLong("last_version_code", VERSION_CODE).putBoolean("download_donev3", true).commit();
        // SDK_INT 23 (M) sends the app down its path for below API 24; the finally block restores
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        // The listener only supplies a loopback port that accepts connections; createSocket
        // connects but sends no handshake.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Robolectric.buildActivity(MainActivity.class).setup();

            // This goes through the default factory the app installed. TLSv1.2 is enabled even
            // though OldAndroidTls turns it off, so the app's factory must have turned it back on.
            SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket(listener.getInetAddress(), listener.getLocalPort());
            socket.close();
            assertTrue(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.2"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // Restores process-wide TLS state so later tests see the normal factory and provider
            // list.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            Security.removeProvider(oldAndroid.getName());
        }
    }

    /** As below Android 7.0: a TLSv1.2 context whose sockets support TLS 1.2 but leave it off. */
    private static final class OldAndroidTls extends SSLContextSpi {
        /**
         * A real JDK context does all the actual work; this class only changes which protocols its
         * sockets enable.
         */
        private final SSLContext real;

        OldAndroidTls() {
            try {
                real = SSLContext.getInstance("TLS");
            } catch (Exception e) {
                // getInstance("TLS") should always succeed on a JDK, so a failure is turned into
                // an AssertionError.
                throw new AssertionError(e);
            }
        }

        @Override protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
                throws KeyManagementException { real.init(km, tm, random); }
        @Override protected SSLSocketFactory engineGetSocketFactory() {
            SSLSocketFactory sockets = real.getSocketFactory();
            return new SSLSocketFactory() {
                @Override public String[] getDefaultCipherSuites() { return sockets.getDefaultCipherSuites(); }
                @Override public String[] getSupportedCipherSuites() { return sockets.getSupportedCipherSuites(); }
                @Override public Socket createSocket(InetAddress host, int port) throws IOException {
                    SSLSocket s = (SSLSocket) sockets.createSocket(host, port);
                    // Keeps every supported protocol except TLSv1.2, the way older Android leaves
                    // it switched off.
                    s.setEnabledProtocols(Arrays.stream(s.getSupportedProtocols())
                            .filter(p -> !p.equals("TLSv1.2")).toArray(String[]::new));
                    return s;
                }
                // Only the (InetAddress, int) form is used by the test; the other forms throw.
                @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) { throw unused(); }
                @Override public Socket createSocket(String host, int port) { throw unused(); }
                @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) { throw unused(); }
                @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { throw unused(); }
            };
        }
        @Override protected SSLServerSocketFactory engineGetServerSocketFactory() { throw unused(); }
        @Override protected SSLEngine engineCreateSSLEngine() { throw unused(); }
        @Override protected SSLEngine engineCreateSSLEngine(String host, int port) { throw unused(); }
        @Override protected SSLSessionContext engineGetServerSessionContext() { throw unused(); }
        @Override protected SSLSessionContext engineGetClientSessionContext() { throw unused(); }

        /**
         * Returns rather than throws, so call sites can write throw unused() and still compile as
         * returning.
         */
        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException("not used by the app");
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Serves zips a.zip, b.zip, … and a manifest that gives them 1 MB, 2 MB, … */
    private void serveManifest(byte[]... zips) throws Exception {
        // For two zips the manifest reads
        // {"totalSize":3145728,"files":[{"name":"a.zip","url":"<base>/a.zip","size":1048576},{"name":"b.zip",…,"size":2097152}]}.
        StringBuilder entries = new StringBuilder();
        long total = 0;
        for (int i = 0; i < zips.length; i++) {
            String name = (char) ('a' + i) + ".zip";
            files.put("/" + name, zips[i]);
            // i + 1 is promoted to long by MB, so the product cannot overflow int.
            long size = (i + 1) * MB;
            total += size;
            entries.append(i == 0 ? "" : ",").append("{\"name\":\"").append(name).append("\",\"url\":\"")
                    .append(base).append('/').append(name).append("\",\"size\":").append(size).append('}');
        }
        files.put("/" + VERSION_CODE + "/manifest.json",
                ("{\"totalSize\":" + total + ",\"files\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The entry name is written exactly as given, which is how the "../evil.txt" entry is built.
     */
    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Leaves the first length bytes of zip in temp/<name>.part, as an interrupted download would.
     */
    private void writePart(String name, byte[] zip, int length) throws Exception {
        File part = new File(filesDir, "temp/" + name + ".part");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(zip, 0, length);
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Idling runs whatever the button's handler posts to the main looper before the test carries
     * on.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForDialog(String title) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the newest dialog counts, and only once it is showing with the wanted title.
            // contentEquals is used because getTitle returns a CharSequence.
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        }, title);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForGame(Activity activity) {
        waitFor(activity::isFinishing, "the game");
        // Takes the first activity the finished activity started and requires it to be
        // UnityPlayerActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The app's threads and sleeps are real: idle the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition, String what) {
        // Allows up to 20 seconds, idling the looper and then sleeping 20 ms between checks.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches the view tree depth first and matches a TextView only when its text equals the
     * string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
