/*
 * Checks that a leader-side registry loads a registered worker as a Worker with its node name,
 * user and address, and drops it after it unregisters.
 */
package Zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;

class ServiceRegistryTest {
    @Test
    void leaderSeesARegisteredWorkerUntilItLeaves() throws Exception {
        try (TestingServer server = new TestingServer()) {
            ServiceRegistry worker = new ServiceRegistry(new ZooKeeper(server.getConnectString(), 3000, e -> { }));
            worker.registerToCluster("worker@127.0.0.1");
            // The repeat call is ignored, so only one worker is expected below.
            worker.registerToCluster("worker@127.0.0.1");
            new ServiceRegistry(new ZooKeeper(server.getConnectString(), 3000, e -> { })).registerForUpdates();
            assertEquals(1, ServiceRegistry.getWorkers().size());
            Worker registered = ServiceRegistry.getWorkers().get(0);
            // The sequential suffix is the digits after the n_ prefix.
            assertTrue(registered.getNodeName().matches("n_\\d+"));
            assertEquals("worker", registered.getUserName());
            assertEquals("127.0.0.1", registered.getIpAddress());

            worker.unregisterFromCluster();
            // Unregistering fires the leader's children watch, which reloads the list; this waits
            // up to 5 s.
            for (int i = 0; i < 50 && !ServiceRegistry.getWorkers().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(ServiceRegistry.getWorkers().isEmpty());
        }
    }
}
