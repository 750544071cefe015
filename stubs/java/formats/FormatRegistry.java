// Stand-in for flutter_image_compress's format registry: the compressor of each format code Dart
// sends (0 JPEG, 1 PNG, 3 WebP; HEIC, code 2, has none here). Handlers can be registered.
package formats;

import android.graphics.Bitmap;

import handlers.BitmapFormatHandler;
import handlers.FormatHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FormatRegistry {
    public static final Map<Integer, FormatHandler> handlers = new ConcurrentHashMap<>(Map.of(
            0, new BitmapFormatHandler(Bitmap.CompressFormat.JPEG),
            1, new BitmapFormatHandler(Bitmap.CompressFormat.PNG),
            3, new BitmapFormatHandler(Bitmap.CompressFormat.WEBP_LOSSY)));
}
