/*
 * Checks an Android self-update before and after download. validateRelease vets release metadata
 * against the installed app, and validatedUrl and validatedRedirect restrict where the APK may
 * come from. validateFile, validateArchive and sameSigningCertificates then check the downloaded
 * bytes, the parsed package data and the signers. The signer comparison returns false on failure;
 * every other check throws. Release carries the expected values through all stages, and digest
 * plus hex give the shared lowercase SHA-256 form used for both checksums and certificates.
 */
package com.cynotia.myspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AndroidUpdatePolicy {

    /**
     * 200 MiB (209,715,200 bytes), applied both to the advertised size and to the bytes actually
     * read in validateFile.
     */
    static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    /**
     * Strict major.minor.patch with no leading zeros, signs or suffixes, so "1.02.3" and
     * "1.2.3-beta" fail before anything is parsed.
     */
    private static final Pattern SEMVER = Pattern.compile("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$");
    /**
     * Exactly one file name directly under /download/, starting with a letter or digit and ending
     * in .apk. Slashes and percent signs are excluded, so nested or encoded raw paths fail.
     */
    private static final Pattern APK_PATH = Pattern.compile("^/download/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk$");
    private static final Pattern SHA256 = Pattern.compile("^[a-fA-F0-9]{64}$");

    /**
     * Throws at the first failing check, in the order package, version, size, checksum, URL.
     * installedPackage must be non-null, because equals is called on it. The remote code must be
     * above the installed one and equal to the code packed from the version string, so "1.2.3"
     * must come with 1002003.
     */
    static void validateRelease(Release release, String installedPackage, long installedVersionCode, boolean stagingAllowed) {
        if (release == null || !installedPackage.equals(release.packageName)) {
            throw new IllegalArgumentException("Package mismatch");
        }

        long remoteVersionCode = release.versionCode;
        if (remoteVersionCode <= installedVersionCode
                || remoteVersionCode > Integer.MAX_VALUE
                || remoteVersionCode != versionCode(release.version)) {
            throw new IllegalArgumentException("Invalid version");
        }

        if (release.size <= 0 || release.size > MAX_APK_BYTES) {
            throw new IllegalArgumentException("Invalid APK size");
        }

        if (release.sha256 == null || !SHA256.matcher(release.sha256).matches()) {
            throw new IllegalArgumentException("Invalid checksum");
        }

        validatedUrl(release.url, stagingAllowed);
    }

    /**
     * Packs the version as major*1,000,000 + minor*1,000 + patch: "1.2.3" gives 1002003 and
     * "2.10.0" gives 2010000. A null value is matched as "" and so rejected.
     */
    static long versionCode(String value) {
        Matcher matcher = SEMVER.matcher(value == null ? "" : value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid version");
        }

        try {
            long major = Long.parseLong(matcher.group(1));
            long minor = Long.parseLong(matcher.group(2));
            long patch = Long.parseLong(matcher.group(3));
            // Minor and patch get three digits each, and major is capped at 2147
            // (Integer.MAX_VALUE / 1,000,000). Parsing as long keeps the multiplication below from
            // overflowing.
            if (minor > 999 || patch > 999 || major > Integer.MAX_VALUE / (1000 * 1000)) {
                throw new IllegalArgumentException("Invalid version range");
            }
            long versionCode = major * 1000 * 1000 + minor * 1000 + patch;
            // Catches what the caps let through: "2147.999.999" packs to 2,147,999,999, above
            // Integer.MAX_VALUE, and "0.0.0" packs to zero.
            if (versionCode <= 0 || versionCode > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid version range");
            }
            return versionCode;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid version range");
        }
    }

    static URI validatedUrl(String value, boolean stagingAllowed) {
        try {
            URI uri = new URI(value == null ? "" : value);
            boolean publicHttps = "https".equalsIgnoreCase(uri.getScheme())
                    && "release-host.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
            boolean localStaging = stagingAllowed
                    && "http".equalsIgnoreCase(uri.getScheme())
                    && "127.0.0.1".equals(uri.getHost())
                    && uri.getPort() == 59602;
            String path = uri.getRawPath();

            // The ".." test also rejects names like "/download/a..apk" that APK_PATH alone would
            // accept.
            if (!(publicHttps || localStaging)
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || path == null
                    || !APK_PATH.matcher(path).matches()
                    || path.contains("..")) {
                throw new IllegalArgumentException("Untrusted APK URL");
            }
            return uri;
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Untrusted APK URL");
        }
    }

    /**
     * Resolves location against current, so a relative "/download/b.apk" works. The result must
     * pass validatedUrl and keep current's scheme, host and effective port. current must have a
     * scheme and host, since both are dereferenced.
     */
    static URI validatedRedirect(URI current, String location, boolean stagingAllowed) {
        if (location == null || location.isEmpty()) {
            throw new IllegalArgumentException("Missing redirect");
        }

        URI target;
        try {
            target = validatedUrl(current.resolve(new URI(location)).toString(), stagingAllowed);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Invalid redirect");
        }

        // With staging allowed, this blocks hops between the release host and the loopback
        // address, although each URL alone would pass validatedUrl.
        if (!current.getScheme().equalsIgnoreCase(target.getScheme())
                || !current.getHost().equalsIgnoreCase(target.getHost())
                || effectivePort(current) != effectivePort(target)) {
            throw new IllegalArgumentException("Cross-origin redirect");
        }
        return target;
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() == -1
                ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80)
                : uri.getPort();
    }

    static void validateArchive(Release release, String archivePackage, long archiveVersionCode) {
        if (!release.packageName.equals(archivePackage) || release.versionCode != archiveVersionCode) {
            throw new IllegalArgumentException("APK metadata mismatch");
        }
    }

    /**
     * Compares signers as sets of SHA-256 fingerprints, so order is ignored. Returns false for
     * null or empty installed lists, differing counts, and duplicates in either list, since the
     * set then shrinks below the list size.
     */
    static boolean sameSigningCertificates(List<byte[]> installed, List<byte[]> candidate) {
        if (installed == null || candidate == null || installed.isEmpty() || installed.size() != candidate.size()) {
            return false;
        }
        Set<String> left = certificateSet(installed);
        Set<String> right = certificateSet(candidate);
        return left.size() == installed.size()
                && right.size() == candidate.size()
                && left.equals(right);
    }

    /**
     * A null or empty certificate yields an empty set, which can never match the non-empty list
     * size the caller checks.
     */
    private static Set<String> certificateSet(List<byte[]> certificates) {
        Set<String> result = new HashSet<>();
        for (byte[] certificate : certificates) {
            if (certificate == null || certificate.length == 0) {
                return new HashSet<>();
            }
            result.add(hex(digest().digest(certificate)));
        }
        return result;
    }

    static void validateFile(File file, Release release) throws IOException {
        if (!file.isFile() || file.length() != release.size) {
            throw new IOException("APK size mismatch");
        }

        MessageDigest digest = digest();
        long total = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checking once per 32 KiB chunk lets an interrupted thread stop hashing a large
                // file early.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Interrupted");
                }
                // The running total catches a file that grows after the length check, and the
                // final comparison catches one that shrinks.
                total += read;
                if (total > release.size || total > MAX_APK_BYTES) {
                    throw new IOException("APK exceeds size limit");
                }
                digest.update(buffer, 0, read);
            }
        }

        if (total != release.size || !hex(digest.digest()).equals(release.sha256)) {
            throw new IOException("APK checksum mismatch");
        }
    }

    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Two lowercase digits per byte. Masking turns byte -1 into 255, so it prints "ff" rather than
     * a sign-extended value.
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    static final class Release {
        final String version;
        final long versionCode;
        final String packageName;
        final String url;
        final String sha256;
        final long size;

        Release(String version, long versionCode, String packageName, String url, String sha256, long size) {
            this.version = version;
            this.versionCode = versionCode;
            this.packageName = packageName;
            this.url = url;
            // Lowercasing lets validateFile compare with the lowercase output of hex using plain
            // equals.
            this.sha256 = sha256 == null ? null : sha256.toLowerCase(Locale.ROOT);
            this.size = size;
        }
    }
}
