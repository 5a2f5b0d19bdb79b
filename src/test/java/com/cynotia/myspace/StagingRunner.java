/*
 * A test runner that points the run at the staging build's properties file when staging() is true;
 * otherwise it keeps the default. The static helpers read the update certificate from the build
 * output and put it on the installed staging package as its signer, so a test can call
 * updateCertificate and pass the result to signInstalledApp.
 */
package com.cynotia.myspace;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the staging variant of the app (package com.cynotia.myspace.staging), which the build links
 * beside the stable one. Its update channel is the release server on 127.0.0.1:59602.
 */
public class StagingRunner extends RobolectricTestRunner {
    /**
     * Package whose package info signInstalledApp edits.
     */
    static final String PACKAGE = "com.cynotia.myspace.staging";

    public StagingRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Whether this run is the staging variant. */
    protected boolean staging() {
        // Subclasses can return false to run with the default build properties.
        return true;
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        if (!staging()) return super.getBuildSystemApiProperties();
        Properties properties = new Properties();
        try (InputStream input = getClass().getClassLoader()
            .getResourceAsStream("com/android/tools/test_config_staging.properties")) {
            properties.load(input);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return properties;
    }

    /** The certificate of the key that signs the build's update APK. */
    static byte[] updateCertificate() {
        try {
            // The path is relative, so it resolves against the working directory of the run.
            return Files.readAllBytes(Paths.get("target/update/update.cer"));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Gives the installed app its signer, as a device has it. */
    static void signInstalledApp(byte[] certificate) {
        // Overwrites the signingInfo of the package info the shadow package manager holds for
        // PACKAGE with a single signature made from the given bytes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE)
            .signingInfo = new SigningInfo(3, List.of(new Signature(certificate)), null, null);
    }
}
