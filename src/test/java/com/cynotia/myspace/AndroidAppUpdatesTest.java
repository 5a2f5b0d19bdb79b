package com.cynotia.myspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(StagingRunner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowRealSigningInfo.class})
public class AndroidAppUpdatesTest {
    private static final String PLUGIN = "AndroidAppUpdates";
    private static final Path APK = Paths.get("target/update/download/myspace-1.0.1.apk");
    // Host and port must match the server bound in serve. The policy accepts this local address
    // only when its local-staging flag is set.
    private static final String URL = "http://127.0.0.1:59602/download/myspace-1.0.1.apk";

    // Counts every hit on /download/, redirects included, so a moved- URL costs two requests.
    private final AtomicInteger requests = new AtomicInteger();
    // Starts with no permits, so a held- request blocks its server thread until the test calls
    // release.
    private final Semaphore held = new Semaphore(0);
    private HttpServer server;
    private String sha256;
    // Taken from the same bytes the server sends, so release() describes exactly the served file.
    private long size;

    /**
     * The release server: the build's update APK under /download/, moved-NAME redirecting to NAME,
     * and held-NAME answering once the test releases it.
     */
    @Before
    public void serve() throws IOException {
        byte[] apk = Files.readAllBytes(APK);
        // Uses the policy's own digest and hex, which puts the value in the form getUpdateState
        // later reports.
        sha256 = AndroidUpdatePolicy.hex(AndroidUpdatePolicy.digest().digest(apk));
        size = apk.length;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 59602), 0);
        server.createContext("/download/", exchange -> {
            requests.incrementAndGet();
            // The file name after /download/, for example moved-myspace-1.0.1.apk.
            String name = exchange.getRequestURI().getPath().substring("/download/".length());
            if (name.startsWith("held-")) held.acquireUninterruptibly();
            if (name.startsWith("moved-")) {
                // A relative Location: moved-myspace-1.0.1.apk redirects to myspace-1.0.1.apk in
                // the same /download/ folder.
                exchange.getResponseHeaders().set("Location", name.substring("moved-".length()));
                // -1 sends no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
            }
            exchange.close();
        });
        server.start();
        // The installed app gets the certificate from updateCertificate(), so the served APK's
        // signers match it until a test replaces it.
        StagingRunner.signInstalledApp(StagingRunner.updateCertificate());
        // Every test starts without install permission; tests that need it call
        // allowInstalls(true).
        allowInstalls(false);
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @After
    public void stop() {
        // Frees a handler still blocked on held, so its thread can finish when the server stops.
        held.release();
        server.stop(0);
    }

    // Builds the options of downloadUpdate as {"release":{...}}. The size is always the served
    // APK's size.
    private String release(String version, long versionCode, String url, String sha256) throws Exception {
        JSONObject release = new JSONObject().put("version", version).put("versionCode", versionCode)
            .put("packageName", StagingRunner.PACKAGE).put("url", url).put("sha256", sha256).put("size", size);
        return new JSONObject().put("release", release).toString();
    }

    private String release() throws Exception {
        return release("1.0.1", 1000001, URL, sha256);
    }

    /** Waits until the plugin lets go of the operation, which its worker does just after answering. */
    private static void settled(Page page) throws Exception {
        // Reads the plugin's private operationActive flag by reflection, so renaming that field
        // breaks these tests.
        Field field = AndroidAppUpdatesPlugin.class.getDeclaredField("operationActive");
        field.setAccessible(true);
        AtomicBoolean active = (AtomicBoolean) field.get(page.activity().getBridge().getPlugin(PLUGIN).getInstance());
        // until treats null as "not yet", so this returns once the flag is false.
        page.until(() -> active.get() ? null : true);
    }

    private static File[] cached(Page page) {
        File[] files = new File(page.activity().getCacheDir(), "android-app-updates").listFiles();
        // listFiles gives null when the folder does not exist; that counts as an empty cache.
        return files == null ? new File[0] : files;
    }

    @Test
    public void appInfoIsTheInstalledStagingApp() throws Exception {
        // The staging app reports versionCode 1000000, one below the release's 1000001.
        JSONObject info = Page.start(new Intent(Intent.ACTION_MAIN)).resolve(PLUGIN, "getAppInfo", "{}");
        assertEquals(StagingRunner.PACKAGE, info.getString("packageName"));
        assertEquals("staging", info.getString("channel"));
        assertEquals(1000000, info.getLong("versionCode"));
    }

    @Test
    public void downloadFollowsTheRedirectVerifiesAndKeepsTheUpdate() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        String progress = page.send(PLUGIN, "addListener", "{\"eventName\":\"downloadProgress\"}");
        String moved = "http://127.0.0.1:59602/download/moved-myspace-1.0.1.apk";
        // The checksum is sent in upper case and still accepted.
        JSONObject ready = page.resolve(PLUGIN, "downloadUpdate", release("1.0.1", 1000001, moved, sha256.toUpperCase()));

        assertTrue(ready.getBoolean("ready"));
        // Two requests: the 302 from moved- and then the file itself.
        assertEquals(2, requests.get());
        JSONObject event = page.answer(progress).getJSONObject("data");
        // The progress event's total is the release size.
        assertEquals(size, event.getLong("total"));
        assertEquals(1, cached(page).length);
        // Waits for the first operation to end so the second call is not rejected as BUSY.
        settled(page);
        // The same release again comes from the cache.
        assertTrue(page.resolve(PLUGIN, "downloadUpdate", release()).getBoolean("ready"));
        // Still two requests: the second answer came from the cache.
        assertEquals(2, requests.get());
    }

    @Test
    public void downloadRefusesUntrustedOrWrongUpdatesAndKeepsNothing() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        // A release with missing fields is refused.
        assertEquals("INVALID_RELEASE", page.reject(PLUGIN, "downloadUpdate", "{\"release\":{\"version\":\"1.0.1\"}}"));
        assertEquals("INVALID_RELEASE", page.reject(PLUGIN, "downloadUpdate",
            release("1.0.1", 1000001, "http://127.0.0.1:8080/download/myspace-1.0.1.apk", sha256)));
        settled(page);
        // A versionCode equal to the installed one is not newer.
        assertEquals("INVALID_RELEASE", page.reject(PLUGIN, "downloadUpdate", release("1.0.0", 1000000, URL, sha256)));
        // None of the invalid releases reached the server.
        assertEquals(0, requests.get());
        settled(page);

        assertEquals("DOWNLOAD_FAILED", page.reject(PLUGIN, "downloadUpdate", release("1.0.1", 1000001, URL, "0".repeat(64))));
        settled(page);
        // Gives the installed app a signer that the served APK does not have.
        StagingRunner.signInstalledApp(new byte[] {1, 2, 3});
        assertEquals("DOWNLOAD_FAILED", page.reject(PLUGIN, "downloadUpdate", release()));
        // The checksum case and the signer case each fetched the file once, and both were refused
        // after the fetch.
        assertEquals(2, requests.get());
        // Neither refused download left a file in the cache.
        assertEquals(0, cached(page).length);
    }

    @Test
    public void updateStateReportsOnlyAnIntactVerifiedUpdate() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        // The state is answered while a download still waits on the server.
        String download = page.send(PLUGIN, "downloadUpdate",
            release("1.0.1", 1000001, "http://127.0.0.1:59602/download/held-myspace-1.0.1.apk", sha256));
        // Waits until the server has the request, which now blocks on held.
        page.until(() -> requests.get() == 1 ? true : null);
        // Mid-download the state is not ready.
        assertFalse(page.resolve(PLUGIN, "getUpdateState", "{}").getBoolean("ready"));
        held.release();
        assertTrue(page.answer(download).getJSONObject("data").getBoolean("ready"));

        JSONObject state = page.resolve(PLUGIN, "getUpdateState", "{}");
        assertTrue(state.getBoolean("ready"));
        assertEquals("1.0.1", state.getString("version"));
        assertEquals(1000001, state.getLong("versionCode"));
        // The reported checksum equals the lowercase-or-as-computed form from serve.
        assertEquals(sha256, state.getString("sha256"));
        assertEquals(size, state.getLong("size"));
        assertEquals(StagingRunner.PACKAGE, state.getString("packageName"));

        // An altered file drops the record: restoring the bytes does not bring it back.
        File file = cached(page)[0];
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flips one bit of the last byte.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        assertFalse(page.resolve(PLUGIN, "getUpdateState", "{}").getBoolean("ready"));
        Files.copy(APK, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Restoring the original bytes does not bring the record back.
        assertFalse(page.resolve(PLUGIN, "getUpdateState", "{}").getBoolean("ready"));
    }

    @Test
    public void installPermissionIsGrantedAtOnceOrAskedInSettings() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        allowInstalls(true);
        assertTrue(page.resolve(PLUGIN, "requestInstallPermission", "{}").getBoolean("granted"));
        // The permission was already granted, so no settings screen was opened.
        assertNull(shadowOf(page.activity()).getNextStartedActivityForResult());

        allowInstalls(false);
        String call = page.send(PLUGIN, "requestInstallPermission", "{}");
        // until returns the IntentForResult of the settings screen once the plugin has started it.
        Intent settings = page.until(() -> shadowOf(page.activity()).getNextStartedActivityForResult()).intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + StagingRunner.PACKAGE, settings.getDataString());
        // While the permission request waits, another operation is rejected.
        assertEquals("BUSY", page.reject(PLUGIN, "downloadUpdate", release()));
        // The user allows installs and comes back.
        allowInstalls(true);
        // The result code is RESULT_CANCELED, yet the answer follows the permission flag, which is
        // now on.
        shadowOf(page.activity()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(page.answer(call).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void installOpensTheSystemInstallerWithTheVerifiedUpdate() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        // There is no verified update yet.
        assertEquals("VERIFY_FAILED", page.reject(PLUGIN, "installUpdate", "{}"));
        page.resolve(PLUGIN, "downloadUpdate", release());
        settled(page);
        // Missing permission resolves with a status instead of rejecting.
        assertEquals("permission-required", page.resolve(PLUGIN, "installUpdate", "{}").getString("status"));

        allowInstalls(true);
        assertEquals("installer-opened", page.resolve(PLUGIN, "installUpdate", "{}").getString("status"));
        Intent installer = shadowOf(page.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's file provider and a read grant, not a
        // file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals(StagingRunner.PACKAGE + ".fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = page.activity().getContentResolver().openInputStream(installer.getData())) {
            // Reading through the content resolver gives back the exact APK bytes.
            assertArrayEquals(Files.readAllBytes(APK), input.readAllBytes());
        }

        // The operation lasts until the app is back from the installer.
        assertEquals("BUSY", page.reject(PLUGIN, "requestInstallPermission", "{}"));
        // Pausing and resuming, as on return from the installer, ends the operation.
        page.controller.pause().resume();
        assertTrue(page.resolve(PLUGIN, "requestInstallPermission", "{}").getBoolean("granted"));
    }
}
