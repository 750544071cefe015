// Stand-in for flutter_image_compress's per-format compressor interface.
package handlers;

import android.content.Context;

import java.io.OutputStream;

public interface FormatHandler {

    /**
     * Decodes bytes (with inSampleSize), scales the image down to no less than minWidth x minHeight,
     * rotates it by rotate degrees and writes it to out at quality; keepExif carries the source's
     * EXIF over where the format has it.
     */
    void compress(Context context, byte[] bytes, OutputStream out, int minWidth, int minHeight, int quality,
                  int rotate, boolean keepExif, int inSampleSize) throws Exception;
}
