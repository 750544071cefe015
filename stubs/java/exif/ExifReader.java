// Stand-in for flutter_image_compress's EXIF reader: the rotation, in degrees, that the image's
// EXIF orientation asks for (0 when there is none).
package exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class ExifReader {
    private final InputStream stream;

    public ExifReader(InputStream stream) {
        this.stream = stream;
    }

    public int readRotation() throws IOException {
        int orientation = new ExifInterface(stream)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
