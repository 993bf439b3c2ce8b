/*
 * Downloads an app or head unit package zip into local storage, checks it, and for app packages
 * unpacks it into place. The two public factory methods build an instance that holds either the
 * expected CRC or the Base64 MD5 digest, then call downloadAndInstall. That method picks the
 * target file and retries the download up to five times until verify passes, resuming each time
 * through buildResumeUrl. For non-OTA packages only, it then removes the previous install and
 * unzips. The packageFile field is set at the start of downloadAndInstall and read by the verify,
 * resume and unzip helpers, so those must run after it.
 */
package com.valmelia.i.install;

import android.content.Context;
import android.util.Base64;

import com.valmelia.i.manifest.AppManifest;
import com.valmelia.appstorage.AppRegistry;
import com.valmelia.appstorage.FileStorage;
import com.valmelia.appstorage.ZipUtils;
import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.UrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.CRC32;

public class AppPackageInstaller {

    private static final String TAG = AppPackageInstaller.class.getSimpleName();

    private final String appName;

    private final String version;

    private final String downloadUrl;

    /**
     * Read only on the CRC path; downloadWithChecksum passes 0 because that path never uses it.
     */
    private final long expectedCrc;

    /**
     * Raw digest bytes decoded from Base64; stays null when no checksum string is given, as for
     * CRC installs.
     */
    private byte[] expectedChecksum;

    private File packageFile;

    private AppPackageInstaller(String name, String version, String url, long crc, String checksum) {
        this.appName = name;
        this.version = version;
        this.downloadUrl = url;
        this.expectedCrc = crc;

        if (checksum != null)
            this.expectedChecksum = Base64.decode(checksum, Base64.DEFAULT);
    }

    /**
     * Hashes the whole package with MD5 and compares it byte for byte; any exception, such as a
     * missing file, counts as a mismatch.
     */
    private boolean verifyChecksum() {
        try {
            byte[] digest = FileStorage.md5(packageFile);
            return Arrays.equals(expectedChecksum, digest);
        } catch (Exception e) {
            // treated as not verified
        }
        return false;
    }

    /**
     * Streams the file in 1 KB chunks into a CRC32; if reading fails part-way, the CRC of the
     * bytes read so far is still compared against expectedCrc.
     */
    private boolean verifyCrc() {
        boolean result = false;
        CRC32 crc = new CRC32();
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(packageFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                crc.update(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (crc.getValue() == expectedCrc)
            result = true;
        return result;
    }

    /**
     * OTA packages (isUseChecksum true) are checked with the MD5 digest, app packages with the
     * CRC.
     */
    private boolean verify(boolean isUseChecksum) {
        return isUseChecksum ? verifyChecksum() : verifyCrc();
    }

    // Sets the starting-index query parameter to the current package file length; a URL with no
    // query is used as it is.
    private URL buildResumeUrl() {
        StringBuffer sb = new StringBuffer();
        String query = UrlBuilder.toUrl(downloadUrl).getQuery();
        if (query != null) {
            String[] parms = query.split("&");

            for (String parm : parms) {
                // Only the value after the last '=' is replaced, so for a 2048-byte file
                // "id=7&starting-index=0" becomes "id=7&starting-index=2048&", with each parameter
                // keeping a trailing '&'.
                if (parm.contains("starting-index=")) {
                    sb.append(parm.substring(0, parm.lastIndexOf("=") + 1) + packageFile.length());
                } else {
                    sb.append(parm);
                }
                sb.append("&");
            }
        } else {
            return UrlBuilder.toUrl(downloadUrl);
        }
        // The URL up to and including '?' is kept, and the rebuilt query is appended to it.
        return UrlBuilder.toUrl(downloadUrl.subSequence(0, downloadUrl.lastIndexOf("?") + 1) + sb.toString());
    }

    private boolean downloadAndInstall(Context context, boolean isOta) {
        boolean verified = false;

        try {
            if (isOta) {
                // The file name is "<appName>_<version>.zip", e.g. "maps_2.1.zip"; the containment
                // check rejects names whose canonical path leaves the target directory, such as
                // ones with "..".
                packageFile = new File(FileStorage.otaDir(context), appName.concat("_" + version).concat(".zip"));
                if (!isWithin(FileStorage.otaDir(context), packageFile))
                    return false;
            } else {
                packageFile = new File(FileStorage.downloadDir(context), appName.concat("_" + version).concat(".zip"));
                if (!isWithin(FileStorage.downloadDir(context), packageFile))
                    return false;
                // Only the download directory is pruned of other versions; OTA files are left in
                // place.
                deleteStaleVersions(FileStorage.downloadDir(context));
            }
            // An existing partial file is kept so the next request can resume from its length; an
            // IOException here is only printed, and the flow continues.
            if (!packageFile.exists())
                packageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file already completed by an earlier run verifies here and skips the download loop.
        verified = verify(isOta);

        // Up to five download attempts until the package verifies
        int nTry = 0;
        while (!verified && nTry < 5) {
            // Each attempt asks for the bytes after the current file length, so the URL is rebuilt
            // on every pass.
            ApiClient.execute(new ApiRequest(buildResumeUrl(), (String) null), packageFile);
            verified = verify(isOta);
            nTry++;
        }

        // OTA packages stop here, left as a verified zip in the OTA directory.
        if (verified && !isOta) {
            if (!isWithin(FileStorage.appsDir(context), new File(FileStorage.appsDir(context), appName)))
                return false;
            File appsDir = new File(context.getFilesDir(), "apps");
            File appDir = new File(appsDir, appName);
            // Before unpacking, the old web root named in the installed manifest is removed, then
            // the app's own directory, so files from the previous version do not linger.
            if (appDir.exists()) {
                String rootPath = null;
                File[] manifestFiles = new File(FileStorage.appsDir(context), appName).listFiles(AppRegistry.manifestFilter);
                if (manifestFiles != null && manifestFiles.length > 0) {
                    AppManifest manifest = new AppManifest(manifestFiles[0]);
                    rootPath = manifest.rootPath;
                }
                if (rootPath != null && isWithin(FileStorage.wwwDir(context), new File(FileStorage.wwwDir(context), rootPath)))
                    deleteRecursively(new File(FileStorage.wwwDir(context), rootPath));
                deleteRecursively(new File(FileStorage.appsDir(context), appName));
            }
            unzipPackage(context);
        }
        return verified;
    }

    /**
     * Canonical paths resolve ".." and symlinks; the added separator rejects the base itself and
     * siblings such as "/apps2" for the base "/apps".
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The package unzips to apps/<appName>; every top-level entry there whose name ends in "zip"
     * is treated as a nested archive and unpacked into the shared www directory.
     */
    private void unzipPackage(Context context) {
        File appDir = new File(FileStorage.appsDir(context), appName);
        ZipUtils.unzip(packageFile, appDir);

        File[] appsZip = appDir.listFiles();

        if (appsZip != null) {
            for (File zip : appsZip) {
                if (zip.getName().endsWith("zip")) {
                    ZipUtils.unzip(zip, FileStorage.wwwDir(context));
                }
            }
        }
    }

    public static boolean downloadWithCrc(Context context, String name, String version, String url, long expectedCrc) {
        return new AppPackageInstaller(name, version, url, expectedCrc, null).downloadAndInstall(context, false);
    }

    public static boolean downloadWithChecksum(Context context, String name, String version, String url, String checksum) {
        return new AppPackageInstaller(name, version, url, 0, checksum).downloadAndInstall(context, true);
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; a null or missing path is a no-op.
     */
    public static void deleteRecursively(File fileOrDir) {
        if (fileOrDir != null && fileOrDir.exists()) {
            if (fileOrDir.isFile()) {
                fileOrDir.delete();
            }
            if (fileOrDir.isDirectory()) {
                File[] entries = fileOrDir.listFiles();
                if (entries != null && entries.length > 0) {
                    for (File entry : entries) {
                        deleteRecursively(entry);
                    }
                }
                fileOrDir.delete();
            }
        }
    }

    /**
     * With appName "maps" and version "2.1", "maps_2.0.zip" is deleted, while "maps_2.1.zip" and
     * "nav_1.0.zip" stay.
     */
    private void deleteStaleVersions(File dir) {
        File[] entries = dir.listFiles();

        if (entries != null && entries.length > 0) {
            for (File entry : entries) {
                if (entry.getName().startsWith(appName + "_") && !entry.getName().contains(appName + "_" + version)) {
                    deleteRecursively(entry);
                }
            }
        }
    }
}
