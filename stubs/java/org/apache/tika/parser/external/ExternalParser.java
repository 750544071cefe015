// Stand-in for Apache Tika's ExternalParser: only b, the minified lambda that feeds the document to
// the external program's standard input and closes it.
package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class ExternalParser {

    public static void b(Process process, InputStream stream) {
        try (OutputStream stdin = process.getOutputStream()) {
            stream.transferTo(stdin);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
