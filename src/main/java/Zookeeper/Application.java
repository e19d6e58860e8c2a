/*
 * Starts one cluster node on a single ZooKeeper session shared by the registry, the Autohealer and
 * the election. Through the OnElectionCallback methods the node either leads or registers as a
 * worker. To lead, it drops any worker entry of its own, loads the worker list and runs the
 * Autohealer on a new thread. main then blocks on the session object until process sees a session
 * state other than SyncConnected, and closes the session.
 */
package Zookeeper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A cluster node: joins the leader election; the leader runs the Autohealer, the others register
 * as workers.
 */
public class Application implements Watcher, OnElectionCallback {
    private static final String ZOOKEEPER_ADDRESS = "localhost:2181";
    private static final int SESSION_TIMEOUT = 3000;
    final ZooKeeper zooKeeper;
    private final ServiceRegistry serviceRegistry;
    private final Autohealer autohealer;

    public Application(String zookeeperAddress, int numberOfWorkers, String pathToProgram)
            throws IOException, KeeperException, InterruptedException {
        zooKeeper = new ZooKeeper(zookeeperAddress, SESSION_TIMEOUT, this);
        serviceRegistry = new ServiceRegistry(zooKeeper);
        autohealer = new Autohealer(numberOfWorkers, pathToProgram, zooKeeper);
        LeaderElection leaderElection = new LeaderElection(zooKeeper, this);
        // Volunteering must come first: reelectLeader finds this node by the znode name that
        // volunteerForLeadership stores, and it may call back into this object before the
        // constructor returns.
        leaderElection.volunteerForLeadership();
        leaderElection.reelectLeader();
    }

    public static void main(String[] args) throws IOException, KeeperException, InterruptedException {
        if (args.length != 2) {
            System.out.println("Usage: java -jar <jar> <numberOfWorkers> <pathToProgram>");
            System.exit(1);
        }
        Application application = new Application(ZOOKEEPER_ADDRESS, Integer.parseInt(args[0]), args[1]);
        // process notifies this same object when the session reaches any state other than
        // SyncConnected, such as Disconnected or Expired.
        synchronized (application.zooKeeper) {
            application.zooKeeper.wait();
        }
        application.zooKeeper.close();
        System.out.println("Disconnected from ZooKeeper, exiting");
    }

    @Override
    public void onElectedToBeLeader() throws InterruptedException, KeeperException {
        // After a failover the new leader may still have a worker entry; deleting it keeps the
        // leader out of its own worker list.
        serviceRegistry.unregisterFromCluster();
        serviceRegistry.registerForUpdates();
        // On its own thread: a failover elects on ZooKeeper's event thread, which must stay free to
        // deliver registry updates while the Autohealer waits for workers.
        new Thread(() -> {
            try {
                autohealer.startWatchingWorkers();
            } catch (KeeperException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Override
    public void onWorker() {
        try {
            serviceRegistry.registerToCluster(System.getProperty("user.name") + "@"
                    + InetAddress.getLocalHost().getHostAddress());
        } catch (KeeperException | InterruptedException | UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void process(WatchedEvent event) {
        if (event.getType() == Event.EventType.None) {
            if (event.getState() == Event.KeeperState.SyncConnected) {
                System.out.println("Connected to ZooKeeper");
            } else {
                synchronized (zooKeeper) {
                    zooKeeper.notifyAll();
                }
            }
        }
    }
}
