/*
 * Lets the web side of a Capacitor app update the installed Android app from an APK outside any
 * store. downloadUpdate streams the APK that the caller describes into the cache directory and
 * checks it against the installed package and the AndroidUpdatePolicy rules. It then renames the
 * APK into place and saves the release as JSON under the "ready" preference. getUpdateState and
 * installUpdate validate that saved release again before they report it or pass the file to the
 * system installer through a FileProvider URI. An atomic flag lets only one download, install or
 * permission request run at a time, and CACHE_LOCK keeps the cached file and its preference entry
 * consistent.
 */
package com.cynotia.myspace;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AndroidAppUpdates")
public class AndroidAppUpdatesPlugin extends Plugin {
    /**
     * The MIME type the system package installer matches for an ACTION_VIEW intent.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Static, so every instance of the plugin in the process shares it; it guards the cached APK
     * and the "ready" entry together, so a state query never validates a file that a download is
     * replacing.
     */
    private static final Object CACHE_LOCK = new Object();

    /**
     * Claimed by beginOperation; released when a task ends, when it is rejected, or after an
     * opened installer returns, in handleOnResume.
     */
    private final AtomicBoolean operationActive = new AtomicBoolean();
    /**
     * Daemon worker threads run background tasks, so a state query does not wait behind a download
     * (operationActive keeps downloads and installs one at a time), and do not keep the process
     * alive at exit.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "cynotia-app-updates");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written on the download's worker thread and read in handleOnDestroy on the main thread, so it
     * must be volatile to be seen across threads.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set once in handleOnDestroy; the download loop, the commit step and the install step check
     * it to abandon work.
     */
    private volatile boolean destroyed;
    /**
     * Read and written only on the main thread, so it is not volatile; while true, the operation
     * flag stays held until the activity resumes.
     */
    private boolean installerOpen;

    private boolean isStaging() {
        // Staging is told apart by the package-name suffix; the flag feeds the policy's URL and
        // release checks and the channel that getAppInfo reports.
        return getContext().getPackageName().endsWith(".staging");
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("android_app_updates", Context.MODE_PRIVATE);
    }

    private File updateDirectory() throws IOException {
        File directory = new File(getContext().getCacheDir(), "android-app-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update cache unavailable");
        return directory;
    }

    private File apkFile(AndroidUpdatePolicy.Release release) throws IOException {
        // The version code and hash in the name keep releases apart, for example versionCode 42
        // gives update-42-<64 hex>.apk, and the cleanup regex in downloadUpdate matches exactly
        // this shape.
        return new File(updateDirectory(), "update-" + release.versionCode + "-" + release.sha256 + ".apk");
    }

    private int signatureFlags() {
        // The flags must match the field that signingCertificates reads: signingInfo from API 28,
        // signatures before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    private PackageInfo installedInfo() throws PackageManager.NameNotFoundException {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), signatureFlags());
    }

    private long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private List<byte[]> signingCertificates(PackageInfo info) {
        // From API 28 the current APK signers are read from signingInfo; a null signingInfo or
        // null array gives an empty list, not an error.
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
            : info.signatures;
        List<byte[]> result = new ArrayList<>();
        if (signers != null) for (Signature signer : signers) result.add(signer.toByteArray());
        return result;
    }

    private String requiredString(JSONObject source, String name) throws JSONException {
        // get throws JSONException for a missing key, so a missing key, a value that is not a
        // string and an empty string all fail the same way.
        Object value = source.get(name);
        if (!(value instanceof String) || ((String) value).isEmpty()) throw new JSONException("Invalid release field");
        return (String) value;
    }

    private long requiredInteger(JSONObject source, String name) throws JSONException {
        Object value = source.get(name);
        if (!(value instanceof Number)) throw new JSONException("Invalid release number");
        // Comparing the double and long forms rejects fractions: 42.5 becomes long 42, which
        // differs, so it throws; zero, negatives, NaN and infinity are rejected too.
        double number = ((Number) value).doubleValue();
        long integer = ((Number) value).longValue();
        if (!Double.isFinite(number) || number <= 0 || number != integer) throw new JSONException("Invalid release number");
        return integer;
    }

    private AndroidUpdatePolicy.Release releaseFrom(JSONObject source) throws JSONException {
        // A null source becomes a JSONException, so downloadUpdate's single parse handler also
        // covers a missing release object.
        if (source == null) throw new JSONException("Missing release");
        return new AndroidUpdatePolicy.Release(
            requiredString(source, "version"),
            requiredInteger(source, "versionCode"),
            requiredString(source, "packageName"),
            requiredString(source, "url"),
            requiredString(source, "sha256"),
            requiredInteger(source, "size")
        );
    }

    /**
     * The keys match the ones releaseFrom reads, so the JSON saved under "ready" can be read back
     * by savedRelease.
     */
    private JSObject releaseData(AndroidUpdatePolicy.Release release) {
        JSObject data = new JSObject();
        data.put("version", release.version);
        data.put("versionCode", release.versionCode);
        data.put("packageName", release.packageName);
        data.put("url", release.url);
        data.put("sha256", release.sha256);
        data.put("size", release.size);
        return data;
    }

    private AndroidUpdatePolicy.Release savedRelease() throws JSONException {
        // Returns null when nothing is saved; stored JSON that no longer parses throws, and
        // getUpdateState then drops the entry.
        String value = preferences().getString("ready", null);
        return value == null ? null : releaseFrom(new JSONObject(value));
    }

    /**
     * The release is checked against the installed app first, then the file bytes, then the parsed
     * archive's package and version, and the signers last; the file is returned so installUpdate
     * can validate and assign in one step.
     */
    private File validateApk(AndroidUpdatePolicy.Release release, File file) throws Exception {
        PackageInfo installed = installedInfo();
        // The installed version is read again on each call, so a release saved before the app was
        // updated by other means fails here.
        AndroidUpdatePolicy.validateRelease(release, installed.packageName, versionCode(installed), isStaging());
        AndroidUpdatePolicy.validateFile(file, release);
        PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        // getPackageArchiveInfo yields null when PackageManager cannot parse the file as an APK.
        if (archive == null) throw new IOException("Invalid APK archive");
        AndroidUpdatePolicy.validateArchive(release, archive.packageName, versionCode(archive));
        if (!AndroidUpdatePolicy.sameSigningCertificates(signingCertificates(installed), signingCertificates(archive))) {
            throw new IOException("APK signer mismatch");
        }
        return file;
    }

    private boolean beginOperation(PluginCall call) {
        // compareAndSet checks and claims the flag in one atomic step, so of two racing calls only
        // one proceeds and the other gets BUSY.
        if (operationActive.compareAndSet(false, true)) return true;
        call.reject("更新操作正在进行，请稍候", "BUSY");
        return false;
    }

    /**
     * Pass releaseOperation true only when the caller claimed the flag; getUpdateState passes
     * false so that its finishing never frees a download's claim.
     */
    private void execute(PluginCall call, Runnable task, boolean releaseOperation) {
        try {
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    if (releaseOperation) operationActive.set(false);
                }
            });
        } catch (RejectedExecutionException error) {
            // Thrown after handleOnDestroy has shut the executor down; the task never runs, so the
            // claim is released here.
            if (releaseOperation) operationActive.set(false);
            call.reject("应用正在退出，请重新打开后重试", "UNAVAILABLE");
        }
    }

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        // Runs on the calling thread with no worker, because it only reads package metadata.
        try {
            PackageInfo installed = installedInfo();
            JSObject info = new JSObject();
            info.put("version", installed.versionName);
            info.put("versionCode", versionCode(installed));
            info.put("packageName", installed.packageName);
            info.put("channel", isStaging() ? "staging" : "stable");
            call.resolve(info);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("无法读取安卓应用版本", "UNAVAILABLE");
        }
    }

    @PluginMethod
    public void getUpdateState(PluginCall call) {
        // Sent to a worker because validateApk reads and parses the whole APK.
        execute(call, () -> {
            JSObject state = new JSObject();
            state.put("ready", false);
            synchronized (CACHE_LOCK) {
                try {
                    AndroidUpdatePolicy.Release release = savedRelease();
                    if (release != null) {
                        validateApk(release, apkFile(release));
                        state.put("ready", true);
                        state.put("version", release.version);
                        state.put("versionCode", release.versionCode);
                        state.put("sha256", release.sha256);
                        state.put("size", release.size);
                        state.put("packageName", release.packageName);
                    }
                } catch (Exception error) {
                    // Any failure, such as a missing file, an installed version that has moved on
                    // or bad JSON, removes the saved entry; the call still resolves with ready
                    // false instead of rejecting.
                    preferences().edit().remove("ready").apply();
                }
            }
            call.resolve(state);
        }, false);
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        // The flag is claimed before parsing, so each exit path below must release it, either
        // directly or through execute.
        if (!beginOperation(call)) return;
        final AndroidUpdatePolicy.Release release;
        try {
            release = releaseFrom(call.getObject("release"));
        } catch (JSONException error) {
            operationActive.set(false);
            call.reject("安卓更新信息不完整，请稍后重试", "INVALID_RELEASE");
            return;
        }
        execute(call, () -> {
            File temporary = null;
            boolean completed = false;
            try {
                PackageInfo installed = installedInfo();
                // Checked before any network traffic; policy failures thrown as
                // IllegalArgumentException reach the INVALID_RELEASE handler.
                AndroidUpdatePolicy.validateRelease(release, installed.packageName, versionCode(installed), isStaging());
                synchronized (CACHE_LOCK) {
                    try {
                        AndroidUpdatePolicy.Release current = savedRelease();
                        // The same version code and hash are already saved: after the file
                        // validates again, ready is reported without downloading; on any failure,
                        // the code falls through to a fresh download.
                        if (current != null && current.versionCode == release.versionCode && current.sha256.equals(release.sha256)) {
                            validateApk(release, apkFile(release));
                            JSObject ready = new JSObject();
                            ready.put("ready", true);
                            call.resolve(ready);
                            completed = true;
                            return;
                        }
                    } catch (Exception ignored) {
                        // A missing or invalid cached APK is downloaded again.
                    }
                }
                // The random .part.apk name keeps the partial file outside the update- pattern, so
                // it is never taken for a verified cache.
                temporary = new File(updateDirectory(), "download-" + UUID.randomUUID() + ".part.apk");
                // Download and validation run outside CACHE_LOCK, so state queries are not blocked
                // for the whole transfer.
                download(release, temporary);
                validateApk(release, temporary);
                synchronized (CACHE_LOCK) {
                    // Checked again under the lock, so a plugin destroyed during validation
                    // commits nothing.
                    if (destroyed || Thread.currentThread().isInterrupted()) throw new IOException("Interrupted");
                    File target = apkFile(release);
                    // The old file is removed first because File.renameTo onto an existing target
                    // depends on the platform.
                    if (target.exists() && !target.delete()) throw new IOException("Cannot replace APK cache");
                    if (!temporary.renameTo(target)) throw new IOException("Cannot retain verified APK");
                    // commit rather than apply, so a failed write is known at once; the file is
                    // then deleted so no APK is kept without its metadata.
                    if (!preferences().edit().putString("ready", releaseData(release).toString()).commit()) {
                        target.delete();
                        throw new IOException("Cannot retain APK metadata");
                    }
                    // Other verified APKs left by earlier releases are removed; failed deletes are
                    // ignored.
                    File[] existing = updateDirectory().listFiles();
                    if (existing != null) for (File file : existing) {
                        if (!file.equals(target) && file.getName().matches("update-[0-9]+-[a-f0-9]{64}\\.apk")) file.delete();
                    }
                }
                JSObject ready = new JSObject();
                ready.put("ready", true);
                call.resolve(ready);
                completed = true;
            } catch (IllegalArgumentException error) {
                call.reject("更新包来源或版本不匹配，已停止更新", "INVALID_RELEASE");
            } catch (Exception error) {
                call.reject("更新包下载或校验失败，请重试；原应用仍可正常使用", "DOWNLOAD_FAILED");
            } finally {
                // On success the temporary file has already been renamed away; on failure the
                // partial or invalid file is removed.
                if (!completed && temporary != null) temporary.delete();
                // Covers a download that threw mid-stream, which never reached the disconnect at
                // the end of download.
                HttpURLConnection current = connection;
                if (current != null) current.disconnect();
                connection = null;
            }
        }, true);
    }

    private void download(AndroidUpdatePolicy.Release release, File target) throws IOException {
        // The first URL is checked by the policy here and each redirect target in the loop, so no
        // unchecked host is contacted.
        URI next = AndroidUpdatePolicy.validatedUrl(release.url, isStaging());
        HttpURLConnection current = null;
        // At most four requests: the original plus three redirects; a redirect in the fourth
        // response throws.
        for (int redirect = 0; redirect <= 3; redirect += 1) {
            current = (HttpURLConnection) next.toURL().openConnection();
            connection = current;
            // Redirects are followed by hand so that each Location passes validatedRedirect.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(15_000);
            current.setReadTimeout(30_000);
            current.setUseCaches(false);
            // Identity encoding keeps the body and Content-Length equal to the raw APK bytes,
            // which are compared with release.size.
            current.setRequestProperty("Accept-Encoding", "identity");
            int status = current.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) break;
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                String location = current.getHeaderField("Location");
                current.disconnect();
                if (redirect == 3) throw new IOException("Too many redirects");
                next = AndroidUpdatePolicy.validatedRedirect(next, location, isStaging());
                continue;
            }
            // Any status other than 200 or a listed redirect ends the download.
            throw new IOException("APK download rejected");
        }
        // The loop leaves only by break on 200, so this is a guard; getResponseCode returns the
        // status already read on the same connection.
        if (current == null || current.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("APK download unavailable");
        long reportedSize = current.getContentLengthLong();
        // -1 means the length is unknown and is allowed; the byte count is then checked in the
        // loop and after it.
        if (reportedSize != -1 && reportedSize != release.size) throw new IOException("Unexpected APK size");
        long received = 0;
        long startedAt = System.nanoTime();
        long lastProgressAt = 0;
        try (InputStream input = current.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked on each chunk: destruction, the interrupt from shutdownNow, or ten
                // minutes since the response arrived.
                if (destroyed || Thread.currentThread().isInterrupted() || System.nanoTime() - startedAt > TimeUnit.MINUTES.toNanos(10)) {
                    throw new IOException("Interrupted APK download");
                }
                received += read;
                // Hard cap of 200 MiB regardless of the declared size.
                if (received > release.size || received > AndroidUpdatePolicy.MAX_APK_BYTES) throw new IOException("APK exceeds size limit");
                output.write(buffer, 0, read);
                long now = System.nanoTime();
                // Throttles progress events to about one every 200 ms.
                if (now - lastProgressAt > TimeUnit.MILLISECONDS.toNanos(200)) {
                    notifyProgress(received, release.size);
                    lastProgressAt = now;
                }
            }
            // Syncs the bytes to disk before validation and rename, so the file that is verified
            // is the one that stays.
            output.getFD().sync();
        }
        // A stream that closes early fails here, for example 900 bytes received when 1000 are
        // declared.
        if (received != release.size) throw new IOException("Incomplete APK download");
        // Always sends one final event with received equal to total.
        notifyProgress(received, release.size);
        current.disconnect();
        connection = null;
    }

    private void notifyProgress(long received, long total) {
        JSObject data = new JSObject();
        data.put("received", received);
        data.put("total", total);
        notifyListeners("downloadProgress", data);
    }

    private boolean installPermissionGranted() {
        // Before Android O there is no per-app install-sources permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        // The flag is released by the worker on a validation failure, by the UI block's finally
        // unless the installer opened, and otherwise by handleOnResume.
        if (!beginOperation(call)) return;
        try {
            worker.execute(() -> {
                try {
                    final File file;
                    // The lock covers only validation; the verified file is handed to the
                    // installer after the lock is released.
                    synchronized (CACHE_LOCK) {
                        AndroidUpdatePolicy.Release release = savedRelease();
                        if (release == null) throw new IOException("No verified update");
                        file = validateApk(release, apkFile(release));
                    }
                    // startActivity and the activity state checks run on the UI thread.
                    getActivity().runOnUiThread(() -> {
                        try {
                            // Throwing here routes a destroyed or finishing activity to the
                            // INSTALL_FAILED handler.
                            if (destroyed || getActivity().isFinishing()) throw new ActivityNotFoundException();
                            if (!installPermissionGranted()) {
                                // Resolved, not rejected, so the web side can react by calling
                                // requestInstallPermission.
                                resolveStatus(call, "permission-required");
                                return;
                            }
                            // getUriForFile throws IllegalArgumentException unless a FileProvider
                            // with this authority covers the update directory; that leads to
                            // INSTALL_FAILED.
                            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME);
                            // ClipData and the read flag together grant the installer access to
                            // the content URI.
                            intent.setClipData(ClipData.newRawUri("Android application update", uri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(intent);
                            installerOpen = true;
                            resolveStatus(call, "installer-opened");
                        } catch (SecurityException error) {
                            resolveStatus(call, "permission-denied");
                        } catch (Exception error) {
                            call.reject("无法打开系统安装界面，请重试", "INSTALL_FAILED");
                        } finally {
                            // Runs after every branch and keeps the claim only when the installer
                            // actually opened.
                            if (!installerOpen) operationActive.set(false);
                        }
                    });
                } catch (Exception error) {
                    operationActive.set(false);
                    // Reached when no release is saved or the cached APK fails validation.
                    call.reject("安装前校验未通过，请重新下载更新包", "VERIFY_FAILED");
                }
            });
        } catch (RejectedExecutionException error) {
            operationActive.set(false);
            call.reject("应用正在退出，请重新打开后重试", "UNAVAILABLE");
        }
    }

    private void resolveStatus(PluginCall call, String status) {
        JSObject response = new JSObject();
        response.put("status", status);
        call.resolve(response);
    }

    @PluginMethod
    public void requestInstallPermission(PluginCall call) {
        // The claim is held while the settings screen is open and released in
        // installPermissionResult.
        if (!beginOperation(call)) return;
        getActivity().runOnUiThread(() -> {
            try {
                if (installPermissionGranted()) {
                    JSObject response = new JSObject();
                    response.put("granted", true);
                    call.resolve(response);
                    operationActive.set(false);
                    return;
                }
                // This action exists from API 26; on older versions installPermissionGranted is
                // already true, so it is never reached.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
                // Capacitor saves the call and invokes installPermissionResult by this name when
                // the settings screen returns.
                startActivityForResult(call, intent, "installPermissionResult");
            } catch (Exception error) {
                operationActive.set(false);
                call.reject("无法打开安装权限设置，请在系统设置中允许此应用安装更新", "PERMISSION_UNAVAILABLE");
            }
        });
    }

    @ActivityCallback
    private void installPermissionResult(PluginCall call, ActivityResult ignored) {
        // Released before the null check, so a lost call still frees the claim.
        operationActive.set(false);
        if (call == null) return;
        try {
            JSObject response = new JSObject();
            response.put("granted", installPermissionGranted());
            call.resolve(response);
        } catch (SecurityException error) {
            call.reject("无法读取安装权限，请稍后重试", "PERMISSION_UNAVAILABLE");
        }
    }

    @Override
    protected void handleOnResume() {
        // Returning from the installer resumes the activity, which ends the install operation so
        // another can start.
        if (installerOpen) {
            installerOpen = false;
            operationActive.set(false);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Set before disconnecting, so the download loop and the commit check both see it.
        // shutdownNow interrupts the worker threads.
        destroyed = true;
        // Disconnecting unblocks a worker stuck in a socket read, and shutdownNow interrupts the
        // worker threads and rejects any new tasks.
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        worker.shutdownNow();
    }
}
