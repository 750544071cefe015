// Stand-in for Apache Tika's AsyncProcessor: only b, the minified lambda that has the counter count
// the documents to process.
package org.apache.tika.pipes.async;

import org.apache.tika.pipes.pipesiterator.TotalCounter;

public final class AsyncProcessor {

    public static void b(AsyncProcessor processor, TotalCounter counter) {
        counter.countTotal();
    }
}
