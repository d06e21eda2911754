/*
 * Splits a list into consecutive sublists and passes each one to a consumer in order.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.function.Consumer;

/**
 * Work on a list in batches.
 */
public class BatchUtils {

    /** Hands the list to the consumer in consecutive parts of at most size elements. */
    public static <T> void batchConsume(List<T> list, int size, Consumer<List<T>> consumer) {
        // A size of zero or below is treated as 1, so the loop always advances.
        int step = Math.max(size, 1);
        for (int from = 0; from < list.size(); from += step) {
            // The parts are subList views. A list of 5 with size 2 gives [0,2), [2,4) and [4,5).
            consumer.accept(list.subList(from, Math.min(from + step, list.size())));
        }
    }
}
