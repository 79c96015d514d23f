/*
 * Resolves the MIME type of a picked file, first from the application's content resolver and then
 * from its extension.
 */
package zenbelio.com.videoediting;

import android.net.Uri;
import android.webkit.MimeTypeMap;

public class VideoUtil {

    /**
     * The MIME type of the picked file, for example "video/mp4": the content resolver's answer,
     * else the one its extension maps to; null when neither knows it.
     */
    public static String getMimeType(Uri uri) {
        // Depends on VideoEditingApp.getInstance having been set in onCreate.
        String type = VideoEditingApp.getInstance().getContentResolver().getType(uri);
        if (type == null) {
            // A Uri with no extension gives an empty string, and the lookup then returns null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }
}
