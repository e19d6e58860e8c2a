/*
 * Runs a leader election on ephemeral sequential znodes under /election. volunteerForLeadership
 * creates this node's candidate and keeps its name. reelectLeader, which needs that name, either
 * reports leadership through the callback or watches the next-lower candidate and reports worker
 * status. When that candidate is deleted, process reruns reelectLeader, so a session ending wakes
 * only its successor.
 */
package Zookeeper;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * The candidate with the smallest sequence number under /election leads; each other candidate
 * watches its predecessor and elects again when it is gone.
 */
public class LeaderElection implements Watcher {
    private static final String ELECTION_NAMESPACE = "/election";
    private final ZooKeeper zooKeeper;
    private final OnElectionCallback onElectionCallback;
    private String currentZnodeName;

    public LeaderElection(ZooKeeper zooKeeper, OnElectionCallback onElectionCallback)
            throws KeeperException, InterruptedException {
        this.zooKeeper = zooKeeper;
        this.onElectionCallback = onElectionCallback;
        if (zooKeeper.exists(ELECTION_NAMESPACE, false) == null) {
            zooKeeper.create(ELECTION_NAMESPACE, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    public void volunteerForLeadership() throws KeeperException, InterruptedException {
        // Ephemeral, so it vanishes with this session; the zero-padded sequence suffix makes
        // string order equal creation order.
        String znodeFullPath = zooKeeper.create(ELECTION_NAMESPACE + "/c_", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        System.out.println("znode name " + znodeFullPath);
        currentZnodeName = znodeFullPath.replace(ELECTION_NAMESPACE + "/", "");
    }

    public void reelectLeader() throws KeeperException, InterruptedException {
        Stat predecessorStat = null;
        String predecessorZnodeName = "";
        // The predecessor may vanish between getChildren and exists: then look again.
        while (predecessorStat == null) {
            List<String> children = zooKeeper.getChildren(ELECTION_NAMESPACE, false);
            Collections.sort(children);
            if (children.get(0).equals(currentZnodeName)) {
                System.out.println("I am the leader");
                onElectionCallback.onElectedToBeLeader();
                return;
            }
            // binarySearch finds this node's own index in the sorted list, and the entry before it
            // is watched. With c_0000000001, c_0000000003, c_0000000004 and this node
            // c_0000000004, it watches c_0000000003.
            predecessorZnodeName = children.get(Collections.binarySearch(children, currentZnodeName) - 1);
            // exists checks and sets a one-time watch in one call; null means the predecessor was
            // deleted meanwhile.
            predecessorStat = zooKeeper.exists(ELECTION_NAMESPACE + "/" + predecessorZnodeName, this);
        }
        System.out.println("I am not the leader, watching " + predecessorZnodeName);
        onElectionCallback.onWorker();
    }

    @Override
    public void process(WatchedEvent event) {
        // The watch has fired and is spent, so reelectLeader sets a new one or makes this node
        // leader.
        if (event.getType() == Event.EventType.NodeDeleted) {
            try {
                reelectLeader();
            } catch (KeeperException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
