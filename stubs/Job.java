// Stand-in for the user's job jar, which this project does not hold: it registers one job znode
// under /workers that names the node it runs on, and keeps running until it is killed.
package stubs;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class Job {
    public static void main(String[] args) throws Exception {
        ZooKeeper zooKeeper = new ZooKeeper("localhost:2181", 3000, event -> { });
        String znode = zooKeeper.create("/workers/job'" + args[0] + "'", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        System.out.println("Job running as " + znode);
        Thread.sleep(Long.MAX_VALUE);
    }
}
