/*
 * Describes one remote node by name, address and login, plus a job counter, with static helpers
 * over worker lists. Autohealer resets every counter, increments it once per matching job znode,
 * then sorts so the least-loaded node comes first.
 */
package Zookeeper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Worker {
    private String nodeName;
    private String ipAddress;
    private String userName;


    /**
     * Jobs counted for this node during the latest recount; starts at zero.
     */
    private int JobsNum = 0;

     public void setIpAddress(String ipAddress)  {
         this.ipAddress = ipAddress;
     }

     public void setUserName(String userName){
         this.userName = userName;
     }

    public Worker(String nodeName) {

        this.nodeName = nodeName;

    }

    public String getNodeName() {
        return nodeName;
    }

    public int getJobsNum() {
        return JobsNum;
    }

    /**
     * Synchronized so concurrent increments on the same instance are not lost.
     */
    public synchronized void increaseOne() {
        this.JobsNum = JobsNum+1;
    }

    /**
     * Returns addresses in list order; unset addresses appear as null.
     */
    public static List<String> getIpAddress(List<Worker> workers) {
        List<String> allAddress = new ArrayList<>();
        for (Worker worker : workers) {
            allAddress.add(worker.ipAddress);
        }
        return allAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    public String getUserName() {
        return userName;
    }

    /**
     * Sorts in place and stably, so counts [2,0,1] become [0,1,2] and ties keep their order.
     */
    public static void SortNodes(List<Worker> workers) {
        // Create a custom Comparator to sort by the number of jobs in ascending order
        Comparator<Worker> byJobsNum = Comparator.comparingInt(worker -> worker.getJobsNum());

        // Use Collections.sort() with the custom Comparator
        Collections.sort(workers, byJobsNum);
    }

    /**
     * Case-sensitive linear search returning the first match, or null.
     */
    public static Worker findByNodeName(String nodeName, List<Worker> workers) {
        for (Worker worker : workers) {
            if (worker.getNodeName().equals(nodeName)) {
                return worker;
            }
        }
        return null;
    }

    public void setnumOfJobsZero() {
        this.JobsNum = 0;
    }

    public static int getTotalNumOfJob(List<Worker> workers) {
        int sum = 0;
        for (Worker worker : workers) {
            sum += worker.JobsNum;
        }
        return sum;
    }
}
