package Zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;

/** Needs sshd on 127.0.0.1 with key login to worker@127.0.0.1, as .ci/run sets up. */
class AutohealerTest {
    @Test
    void launchesJobsAndReplacesALaterJobThatDies() throws Exception {
        try (TestingServer server = new TestingServer()) {
            ZooKeeper workerZooKeeper = new ZooKeeper(server.getConnectString(), 3000, e -> { });
            ZooKeeper leaderZooKeeper = new ZooKeeper(server.getConnectString(), 3000, e -> { });
            ServiceRegistry registry = new ServiceRegistry(workerZooKeeper);
            registry.registerToCluster("worker@127.0.0.1");
            new ServiceRegistry(leaderZooKeeper).registerForUpdates();
            File program = File.createTempFile("job", ".jar");
            // Each check deletes this copy, so the next wait sees only a fresh one.
            File copied = new File("/home/worker/" + program.getName());

            new Autohealer(2, program.getPath(), leaderZooKeeper).startWatchingWorkers();
            assertTrue(copied.delete());
            assertEquals(2, Worker.getTotalNumOfJob(ServiceRegistry.getWorkers()));

            // The jobs start one after the other; the later one dies.
            String job = "/workers/job'" + ServiceRegistry.getWorkers().get(0).getNodeName() + "'";
            String first = workerZooKeeper.create(job, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL_SEQUENTIAL);
            // The pauses give the two job znodes distinct creation times, one clearly later than
            // the other.
            Thread.sleep(1000);
            String later = workerZooKeeper.create(job, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL_SEQUENTIAL);
            Thread.sleep(1000);
            workerZooKeeper.delete(later, -1);
            // Waits up to 30 s for the program to be copied again.
            for (int i = 0; i < 300 && !copied.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(copied.delete());

            // A job dies while the registry is empty; the worker that registers next gets the job.
            registry.unregisterFromCluster();
            workerZooKeeper.delete(first, -1);
            Thread.sleep(1000);
            registry.registerToCluster("worker@127.0.0.1");
            for (int i = 0; i < 300 && !copied.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(copied.delete());
            program.delete();
        }
    }
}
