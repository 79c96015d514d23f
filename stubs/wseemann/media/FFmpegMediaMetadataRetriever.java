// A stand-in for wseemann.media.FFmpegMediaMetadataRetriever, because the served 1.0.14 cannot load
// its native FFmpeg code here (it holds only Android .so files): each call is handed on to
// android.media.MediaMetadataRetriever.
package wseemann.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class FFmpegMediaMetadataRetriever {

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException {
        // Only formats that Android's own retriever reads can be opened here, while the real class
        // decodes with FFmpeg.
        retriever.setDataSource(context, uri);
    }

    public void setDataSource(String path) throws IllegalArgumentException {
        retriever.setDataSource(path);
    }

    /**
     * timeUs in microseconds. The option values (OPTION_PREVIOUS_SYNC 0, NEXT_SYNC 1, CLOSEST_SYNC 2,
     * CLOSEST 3) are the same in both classes, so the option is handed on as it is.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
