/*
 * Pins Worker's static helpers: SortNodes orders by ascending job count, findByNodeName returns
 * the first match in list order or null, and getTotalNumOfJob sums the counts.
 */
package Zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkerTest {
    @Test
    void sortsByJobCountFindsFirstMatchAndSums() {
        Worker busy = new Worker("a");
        Worker idle = new Worker("a");
        Worker one = new Worker("b");
        busy.increaseOne();
        busy.increaseOne();
        one.increaseOne();
        List<Worker> workers = new ArrayList<>(List.of(busy, one, idle));
        Worker.SortNodes(workers);
        assertEquals(List.of(idle, one, busy), workers);
        // busy and idle share the name a; idle comes first after sorting, so it is the match.
        assertSame(idle, Worker.findByNodeName("a", workers));
        assertNull(Worker.findByNodeName("c", workers));
        assertEquals(3, Worker.getTotalNumOfJob(workers));
    }
}
