package Zookeeper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the number of job znodes under /workers at numberOfWorkers by copying a jar to registered
 * workers and starting it over ssh.
 */
public class Autohealer implements Watcher {
    private final static String REGISTRY_ZNODE = "/service_registry";
    private final static String AUTOHEALER_ZNODES_PATH = "/workers";
    private final String pathToProgram;
    private final int numberOfWorkers;
    private ZooKeeper zooKeeper;
    private static final Logger logger = LoggerFactory.getLogger(Autohealer.class);

    public Autohealer(int numberOfWorkers, String pathToProgram, ZooKeeper zooKeeper) {
        this.zooKeeper = zooKeeper;
        this.numberOfWorkers = numberOfWorkers;
        this.pathToProgram = pathToProgram;

    }

    public void startWatchingWorkers() throws KeeperException, InterruptedException {
        System.out.println("start watching");
        if (zooKeeper.exists(AUTOHEALER_ZNODES_PATH, false) == null) {
            // Persistent, so the parent survives this session and job znodes can be created under
            // it.
            zooKeeper.create(AUTOHEALER_ZNODES_PATH, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }

        launchWorkersIfNecessary();
    }

    public synchronized void launchWorkersIfNecessary() throws InterruptedException {
        // This 15 s pause holds the object's lock, so concurrent calls queue behind it.
        Thread.sleep(15000);
        logger.info("start launch");
        try {

            if (zooKeeper.exists(AUTOHEALER_ZNODES_PATH, false) == null) {
                zooKeeper.create(AUTOHEALER_ZNODES_PATH, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        CreateMode.PERSISTENT);
            }

            //call getChildren && reset watcher
            List<String> Jobs = zooKeeper.getChildren(AUTOHEALER_ZNODES_PATH, this);
            for (String job : Jobs) {
                // Watches are one-shot, so each child gets a fresh exists watch, which fires
                // NodeDeleted when that job's znode disappears.
                zooKeeper.exists(AUTOHEALER_ZNODES_PATH + "/" + job, this);
            }

            logger.info("Number of jobs is {}", numberOfWorkers);
            /*for worker in registry do set job logic zero*/
            if(ServiceRegistry.getWorkers()==null){
                return;
            }
            // Counts are rebuilt from the znodes each time, not carried over between calls.
            for (Worker worker : ServiceRegistry.getWorkers()) {
                worker.setnumOfJobsZero();
            }
            /*for worker in registry do
                check if worker exist in alljobs...if exist increment job logic of that worker
             */
            for (String job : Jobs) {
                // Job names must hold the node name between the first two single quotes; for
                // example, "job'node1'" gives "node1".
                String[] parts = job.split("'");
                Worker worker = Worker.findByNodeName(parts[1], ServiceRegistry.getWorkers());
                if (worker != null) {
                    worker.increaseOne();
                }
            }

            // sort workers according to number of jobs
            Worker.SortNodes(ServiceRegistry.getWorkers());
            /*do
                for node in registry do
                    if totalJobs >= numberOfWorkers return
                    else action = start new job on worker node with least number of jobs

             */
            List<Worker> workers;
            // Passes repeat 2 s apart until the target is reached, because a failed scp or an empty
            // registry leaves the count unchanged.
            do {
                Thread.sleep(2000);
                workers = ServiceRegistry.getWorkers();
                for (Worker worker : workers) {
                    logger.info("Total number of job {}", Worker.getTotalNumOfJob(workers));
                    if (Worker.getTotalNumOfJob(workers) >= numberOfWorkers) {
                        break;
                    }
                    startJobOnNode(worker);
                }
            } while (Worker.getTotalNumOfJob(workers) < numberOfWorkers);
        } catch (KeeperException | InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void startJobOnNode(Worker worker) throws IOException, InterruptedException, KeeperException {
        logger.info("start job at {} ", worker.getIpAddress());
        File file = new File(pathToProgram);
        String remoteDirectory = "/home/" + worker.getUserName() + "/";
        String remoteJarFilePath = remoteDirectory + file.getName();
        String userName = worker.getUserName();
        String nodeName = worker.getNodeName();
        String ip = worker.getIpAddress();
        // The "--" stops a user or host value that starts with "-" from being read as an option.
        String[] scpCommand = {"scp", "--", pathToProgram, userName + "@" + ip + ":" + remoteDirectory};
        // Quoted because ssh hands this string to the remote shell.
        String remoteCommand = "java -jar " + shellQuote(remoteJarFilePath) + " " + shellQuote(nodeName);
        // -n: ssh reads no input from this node.
        String[] sshCommand = {"ssh", "-n", "--", userName + "@" + ip, remoteCommand};

        logger.info("first command: " + String.join(" ", scpCommand));
        // Execute the first command
        // Output goes to this node's console, so no pipe is left unread.
        Process scpProcess = new ProcessBuilder(scpCommand).inheritIO().start();
        // The jar must be fully copied before it can be started remotely.
        scpProcess.waitFor();
        // Check if the first command was successful
        if (scpProcess.exitValue() == 0) {
            logger.info("second command: " + String.join(" ", sshCommand));
            // Execute the second command
            new ProcessBuilder(sshCommand).inheritIO().start();
            // Counted once ssh is launched, without waiting for the remote program or checking its
            // exit.
            worker.increaseOne();
            logger.info("The number of job on " + worker.getNodeName() + " is " + worker.getJobsNum());

        }
    }

    private void restartJobOnSameNode(Worker worker) throws IOException, InterruptedException, KeeperException {
    }

    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' , so a'b becomes 'a'\''b'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public void process(WatchedEvent event) {
        switch (event.getType()) {

            case NodeDeleted:
                logger.info("Job nodes deleted in " + event.getPath());

                String fullPath = event.getPath();
                String[] parts = fullPath.split("'");
                String workerNode = parts[1];
                // Check if the event is the one you want to wait for
                if (event.getType() == Event.EventType.NodeDeleted) {
                    // On its own thread, so this event thread still delivers registry updates while
                    // the launch waits for a worker.
                    new Thread(() -> {
                        try {
                            launchWorkersIfNecessary();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }).start();

                    // The node has been deleted, you can now proceed with your logic
                }
                break;
            default:
                List<String> jobs = null;
                try {
                    // Re-arms the children watch and per-child exists watches after other event types.
                    jobs = zooKeeper.getChildren(AUTOHEALER_ZNODES_PATH, this);
                    for (String job : jobs) {
                        zooKeeper.exists(AUTOHEALER_ZNODES_PATH + "/" + job, this);
                    }
                } catch (KeeperException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
        }

    }

}
