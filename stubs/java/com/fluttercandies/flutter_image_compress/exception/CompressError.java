// Stand-in for flutter_image_compress's CompressError: a compression that cannot be done.
package com.fluttercandies.flutter_image_compress.exception;

public class CompressError extends Exception {
    public CompressError(String message) {
        super(message);
    }
}
