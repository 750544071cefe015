// Stand-in for Apache Tika's TotalCounter: something that can count the documents a pipes
// iterator will yield.
package org.apache.tika.pipes.pipesiterator;

public interface TotalCounter {
    long countTotal();
}
