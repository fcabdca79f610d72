package com.fenletor.gokds;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Android's reading of an APK's signatures (the JAR signature), which Robolectric lacks the native
 * part for: Android's parser reads the rest and the JDK checks the signatures. As on Android, an
 * APK with an unsigned or altered entry gives no info when its signatures are asked for.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info;
        try {
            // Robolectric keeps an APK it has read by its path alone: read a copy of what is there now
            File copy = File.createTempFile("archive", ".apk");
            Files.copy(new File(archiveFilePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info = super.getPackageArchiveInfo(copy.getPath(), flags & ~PackageManager.GET_SIGNATURES);
            copy.delete();
        } catch (IOException e) {
            return null;
        }
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0)
            return info;
        Set<Signature> signatures = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
                    continue;
                jar.getInputStream(entry).readAllBytes();
                if (entry.getCertificates() == null)
                    return null;
                for (Certificate certificate : entry.getCertificates())
                    signatures.add(new Signature(certificate.getEncoded()));
            }
        } catch (Exception e) {
            return null;
        }
        info.signatures = signatures.toArray(new Signature[0]);
        return info;
    }
}
