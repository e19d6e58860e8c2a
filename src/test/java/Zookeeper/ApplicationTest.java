/*
 * Checks failover with two Applications: the first leads and sees the second as its only worker,
 * and once the first session closes, the second leads and the registry is empty.
 */
package Zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

class ApplicationTest {
    @Test
    void nextNodeLeadsWhenTheLeadersSessionEnds() throws Exception {
        try (TestingServer server = new TestingServer()) {
            // numberOfWorkers 0: the leader's Autohealer pass ends after its 15 s pause
            Application first = new Application(server.getConnectString(), 0, "job.jar");
            Application second = new Application(server.getConnectString(), 0, "job.jar");
            // The static list is already set, because the first constructor loaded it while
            // electing itself; this waits up to 5 s for the worker.
            for (int i = 0; i < 50 && ServiceRegistry.getWorkers().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, ServiceRegistry.getWorkers().size());
            assertEquals(System.getProperty("user.name"), ServiceRegistry.getWorkers().get(0).getUserName());
            assertEquals(InetAddress.getLocalHost().getHostAddress(), ServiceRegistry.getWorkers().get(0).getIpAddress());

            // This deletes the leader's election znode, so the second node's watch makes it leader
            // and it removes its own entry.
            first.zooKeeper.close();
            for (int i = 0; i < 100 && !ServiceRegistry.getWorkers().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(ServiceRegistry.getWorkers().isEmpty());
            assertEquals(List.of(), second.zooKeeper.getChildren("/service_registry", false));
            second.zooKeeper.close();
        }
    }
}
