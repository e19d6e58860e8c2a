/*
 * Keeps cluster membership in ZooKeeper: each worker adds an ephemeral sequential znode under
 * /service_registry holding user@address, and the leader reads them all into Worker objects.
 * registerForUpdates sets a children watch on every read, and process calls it again on each
 * children change, so the list follows joins and departures. The list is a static field, shared by
 * every instance in the JVM.
 */
package Zookeeper;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Worker nodes register under /service_registry as user@address; the leader reads them as Workers.
 */
public class ServiceRegistry implements Watcher {
    private static final String REGISTRY_ZNODE = "/service_registry";
    private static List<Worker> workers = null;
    private final ZooKeeper zooKeeper;
    /**
     * Full path of this node's entry, or null. While it is set, registerToCluster does nothing,
     * until unregisterFromCluster clears it.
     */
    private String currentZnode = null;

    public ServiceRegistry(ZooKeeper zooKeeper) throws KeeperException, InterruptedException {
        this.zooKeeper = zooKeeper;
        if (zooKeeper.exists(REGISTRY_ZNODE, false) == null) {
            zooKeeper.create(REGISTRY_ZNODE, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    public void registerToCluster(String metadata) throws KeeperException, InterruptedException {
        if (currentZnode != null) {
            return;
        }
        currentZnode = zooKeeper.create(REGISTRY_ZNODE + "/n_", metadata.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        System.out.println("Registered to service registry as " + currentZnode);
    }

    public void unregisterFromCluster() throws KeeperException, InterruptedException {
        // The exists check skips delete when the entry is already gone; version -1 matches any
        // version.
        if (currentZnode != null && zooKeeper.exists(currentZnode, false) != null) {
            zooKeeper.delete(currentZnode, -1);
        }
        currentZnode = null;
    }

    public synchronized void registerForUpdates() throws KeeperException, InterruptedException {
        // Filled separately and swapped in whole, so getWorkers never sees a half-built list;
        // workers stays null until the first call.
        List<Worker> newWorkers = new ArrayList<>();
        for (String child : zooKeeper.getChildren(REGISTRY_ZNODE, this)) {
            try {
                // user@address
                String[] metadata = new String(zooKeeper.getData(REGISTRY_ZNODE + "/" + child, false, null)).split("@");
                Worker worker = new Worker(child);
                worker.setUserName(metadata[0]);
                worker.setIpAddress(metadata[1]);
                newWorkers.add(worker);
            } catch (KeeperException.NoNodeException e) {
                // gone since the children were read
            }
        }
        workers = newWorkers;
        System.out.println("The cluster workers are " + Worker.getIpAddress(workers));
    }

    public static List<Worker> getWorkers() {
        return workers;
    }

    @Override
    public void process(WatchedEvent event) {
        if (event.getType() == Event.EventType.NodeChildrenChanged) {
            try {
                registerForUpdates();
            } catch (KeeperException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
