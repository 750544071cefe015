// Stand-in for flutter_image_compress's common (JPEG/PNG/WebP) compressor: decodes, scales, rotates
// and compresses through android.graphics; for JPEG, keepExif copies the source's EXIF segment with
// its orientation reset, since the rotation is already in the pixels.
package handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.fluttercandies.flutter_image_compress.exception.CompressError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class BitmapFormatHandler implements FormatHandler {
    private static final byte[] EXIF_HEADER = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);

    private final Bitmap.CompressFormat format;

    public BitmapFormatHandler(Bitmap.CompressFormat format) {
        this.format = format;
    }

    @Override
    public void compress(Context context, byte[] bytes, OutputStream out, int minWidth, int minHeight, int quality,
                         int rotate, boolean keepExif, int inSampleSize) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (source == null) {
            throw new CompressError("The image could not be decoded");
        }
        // Shrinks by the smaller ratio, so both sides stay at least the minimum; never enlarges.
        float scale = Math.max(1f, Math.min(source.getWidth() / (float) minWidth, source.getHeight() / (float) minHeight));
        Matrix matrix = new Matrix();
        matrix.postScale(1f / scale, 1f / scale);
        matrix.postRotate(rotate);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        if (!result.compress(format, quality, compressed)) {
            throw new CompressError("The image could not be compressed as " + format);
        }
        byte[] exif = keepExif && format == Bitmap.CompressFormat.JPEG ? exifSegment(bytes) : null;
        out.write(exif == null ? compressed.toByteArray() : withExif(context, compressed.toByteArray(), exif));
    }

    /** The APP1 Exif segment of a JPEG (marker and length included), or null. */
    private static byte[] exifSegment(byte[] jpeg) {
        int i = 2;
        while (i + 4 <= jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int end = i + 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
            if (marker == 0xE1 && end <= jpeg.length && end >= i + 4 + EXIF_HEADER.length
                    && Arrays.equals(jpeg, i + 4, i + 4 + EXIF_HEADER.length, EXIF_HEADER, 0, EXIF_HEADER.length)) {
                return Arrays.copyOfRange(jpeg, i, end);
            }
            i = end;
        }
        return null;
    }

    /** Puts the segment right after the JPEG's start marker and resets its orientation. */
    private static byte[] withExif(Context context, byte[] jpeg, byte[] segment) throws IOException {
        File file = File.createTempFile("compress", ".jpg", context.getCacheDir());
        try {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(jpeg, 0, 2);
            joined.write(segment);
            joined.write(jpeg, 2, jpeg.length - 2);
            Files.write(file.toPath(), joined.toByteArray());
            ExifInterface exif = new ExifInterface(file);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }
}
