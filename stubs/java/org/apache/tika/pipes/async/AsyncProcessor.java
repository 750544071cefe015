// Stand-in for Apache Tika's AsyncProcessor: only its total count and b, the minified lambda that
// has the counter count the documents to process.
package org.apache.tika.pipes.async;

import org.apache.tika.pipes.pipesiterator.TotalCounter;

public final class AsyncProcessor {
    private volatile long totalCount = -1;

    public static void b(AsyncProcessor processor, TotalCounter counter) {
        processor.totalCount = counter.countTotal();
    }
}
