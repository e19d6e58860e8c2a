/*
 * Declares callbacks for a node that becomes leader or worker.
 */
package Zookeeper;

import org.apache.zookeeper.KeeperException;

public interface OnElectionCallback {
    void onElectedToBeLeader() throws InterruptedException, KeeperException;

    void onWorker();
}
