/*
 * Stand-in for androidx's FileProvider (not on Maven Central): content URIs for files under the
 * app's files, cache and external files folders.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) throws IOException {
        String path = file.getCanonicalPath();
        // These root names and folders are fixed here, whereas androidx's FileProvider reads them
        // from the provider's XML path configuration.
        String[] roots = {"files", "cache", "external_files"};
        File[] dirs = {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null)};
        for (int i = 0; i < roots.length; i++) {
            if (dirs[i] != null && path.startsWith(dirs[i].getCanonicalPath() + File.separator)) {
                String relative = path.substring(dirs[i].getCanonicalPath().length() + 1);
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(roots[i]).appendEncodedPath(Uri.encode(relative, "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }
}
