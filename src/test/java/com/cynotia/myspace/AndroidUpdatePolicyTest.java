/*
 * Unit checks for AndroidUpdatePolicy's pure rules, with no Android or network involved. They
 * cover how a version string maps to a versionCode, what a release must carry, and which URLs and
 * redirects may serve an APK. They also cover how a downloaded file is checked against the
 * release's size and checksum, and how signer lists are compared. Rule breaks in the release, URL
 * and archive checks throw IllegalArgumentException, while file checks throw IOException.
 */
package com.cynotia.myspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class AndroidUpdatePolicyTest {
    /**
     * 64 hex characters: well-formed, but the checksum of nothing used here.
     */
    private static final String SHA = "a".repeat(64);
    private static final String LOCAL = "http://127.0.0.1:59602/download/app.apk";

    private static AndroidUpdatePolicy.Release release(String version, long versionCode, String sha256, long size) {
        // Every release is for package "app" at the local URL. The URL passes only when
        // validateRelease's last argument is true.
        return new AndroidUpdatePolicy.Release(version, versionCode, "app", LOCAL, sha256, size);
    }

    private static void refused(Runnable check) {
        assertThrows(IllegalArgumentException.class, check::run);
    }

    @Test
    public void versionCodesFollowTheVersionScheme() {
        // 2.15.3 gives 2*1000000 + 15*1000 + 3 = 2015003. 2147.483.647 reaches the int maximum
        // exactly.
        assertEquals(2015003, AndroidUpdatePolicy.versionCode("2.15.3"));
        assertEquals(2147483647, AndroidUpdatePolicy.versionCode("2147.483.647"));
        // Refused: null, two parts, a leading zero, a suffix, all zeros, a middle part of 1000,
        // and 2147.483.648, which is one past the int maximum.
        for (String version : new String[] {null, "1.0", "01.0.0", "1.0.0-beta", "0.0.0", "1.1000.0", "2147.483.648"}) {
            refused(() -> AndroidUpdatePolicy.versionCode(version));
        }
    }

    @Test
    public void aReleaseMustBeNewerForThisPackageAndSized() {
        AndroidUpdatePolicy.validateRelease(release("1.0.1", 1000001, SHA, 10), "app", 1000000, true);
        // Refused: another package; a code that is not newer; a version whose code is 1000002 but
        // is paired with 1000001; size zero; size over MAX_APK_BYTES; a short checksum; and the
        // local URL with the flag off.
        refused(() -> AndroidUpdatePolicy.validateRelease(release("1.0.1", 1000001, SHA, 10), "other", 1000000, true));
        refused(() -> AndroidUpdatePolicy.validateRelease(release("1.0.0", 1000000, SHA, 10), "app", 1000000, true));
        refused(() -> AndroidUpdatePolicy.validateRelease(release("1.0.2", 1000001, SHA, 10), "app", 1000000, true));
        refused(() -> AndroidUpdatePolicy.validateRelease(release("1.0.1", 1000001, SHA, 0), "app", 1000000, true));
        refused(() -> AndroidUpdatePolicy.validateRelease(
            release("1.0.1", 1000001, SHA, AndroidUpdatePolicy.MAX_APK_BYTES + 1), "app", 1000000, true));
        refused(() -> AndroidUpdatePolicy.validateRelease(release("1.0.1", 1000001, "abc", 10), "app", 1000000, true));
        refused(() -> AndroidUpdatePolicy.validateRelease(release("1.0.1", 1000001, SHA, 10), "app", 1000000, false));
    }

    @Test
    public void onlyTheReleaseHostOrLocalStagingServeApks() {
        AndroidUpdatePolicy.validatedUrl("https://release-host.example/download/app-1.2.apk", false);
        // The host matches in any case, and an explicit 443 counts as the default port.
        AndroidUpdatePolicy.validatedUrl("https://RELEASE-HOST.example:443/download/app.apk", false);
        AndroidUpdatePolicy.validatedUrl(LOCAL, true);
        // Refused: the local URL without the flag, plain http, another port, user info, a query, a
        // fragment, "..", a path outside /download/, a name not ending in .apk, and text that is
        // not a URL.
        for (String url : new String[] {
            LOCAL,
            "http://release-host.example/download/app.apk",
            "https://release-host.example:8443/download/app.apk",
            "https://user@release-host.example/download/app.apk",
            "https://release-host.example/download/app.apk?x=1",
            "https://release-host.example/download/app.apk#x",
            "https://release-host.example/download/a..apk",
            "https://release-host.example/files/app.apk",
            "https://release-host.example/download/app.zip",
            "not a url",
        }) {
            refused(() -> AndroidUpdatePolicy.validatedUrl(url, false));
        }
    }

    @Test
    public void redirectsStayOnTheSameOrigin() {
        URI local = URI.create(LOCAL);
        // A relative Location resolves against the original URL, staying in /download/.
        assertEquals(URI.create("http://127.0.0.1:59602/download/b.apk"),
            AndroidUpdatePolicy.validatedRedirect(local, "b.apk", true));
        URI release = URI.create("https://release-host.example/download/app.apk");
        assertEquals(URI.create("https://release-host.example:443/download/b.apk"),
            AndroidUpdatePolicy.validatedRedirect(release, "https://release-host.example:443/download/b.apk", false));
        // Refused: another origin, a path outside /download/, and an empty Location.
        refused(() -> AndroidUpdatePolicy.validatedRedirect(local, "https://release-host.example/download/b.apk", true));
        refused(() -> AndroidUpdatePolicy.validatedRedirect(local, "/other/b.apk", true));
        refused(() -> AndroidUpdatePolicy.validatedRedirect(local, "", true));
    }

    @Test
    public void theFileMustHaveTheReleasesSizeAndChecksum() throws IOException {
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        byte[] bytes = "apk".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        String sha = AndroidUpdatePolicy.hex(AndroidUpdatePolicy.digest().digest(bytes));

        // The checksum is accepted in upper case. A size of 3 matches the three bytes of "apk".
        AndroidUpdatePolicy.validateFile(file, release("1.0.1", 1000001, sha.toUpperCase(), 3));
        // A wrong size, a wrong checksum and a missing file all raise IOException.
        assertThrows(IOException.class, () -> AndroidUpdatePolicy.validateFile(file, release("1.0.1", 1000001, sha, 4)));
        assertThrows(IOException.class, () -> AndroidUpdatePolicy.validateFile(file, release("1.0.1", 1000001, SHA, 3)));
        assertThrows(IOException.class,
            () -> AndroidUpdatePolicy.validateFile(new File(file + ".missing"), release("1.0.1", 1000001, sha, 3)));
    }

    @Test
    public void theArchiveMustMatchTheReleaseAndTheInstalledSigners() {
        AndroidUpdatePolicy.Release release = release("1.0.1", 1000001, SHA, 3);
        // The archive's package and versionCode must equal the release's.
        AndroidUpdatePolicy.validateArchive(release, "app", 1000001);
        refused(() -> AndroidUpdatePolicy.validateArchive(release, "other", 1000001));
        refused(() -> AndroidUpdatePolicy.validateArchive(release, "app", 1000002));

        byte[] a = {1};
        byte[] b = {2};
        // Order does not matter, but the count does. A duplicate cannot stand in for a missing
        // signer. Empty lists and empty certificates never match.
        assertTrue(AndroidUpdatePolicy.sameSigningCertificates(List.of(a, b), List.of(b, a)));
        assertFalse(AndroidUpdatePolicy.sameSigningCertificates(List.of(a), List.of(b)));
        assertFalse(AndroidUpdatePolicy.sameSigningCertificates(List.of(a, b), List.of(a)));
        assertFalse(AndroidUpdatePolicy.sameSigningCertificates(List.of(a, a), List.of(a, b)));
        assertFalse(AndroidUpdatePolicy.sameSigningCertificates(List.of(), List.of()));
        assertFalse(AndroidUpdatePolicy.sameSigningCertificates(List.of(new byte[0]), List.of(new byte[0])));
    }
}
