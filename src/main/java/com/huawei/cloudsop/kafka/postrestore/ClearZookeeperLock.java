/*
 * Removes the RestoreTimeStamp and LockNode znodes under Kafka's chroot after a restore. The
 * constructor opens the shared connection and derives both paths from the chroot; clearZKlock
 * deletes them in turn and closes the connection on every path, so an instance is used once.
 */
package com.huawei.cloudsop.kafka.postrestore;

import com.huawei.cloudsop.kafka.ZKConnection;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearZookeeperLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClearZookeeperLock.class);

    private String rootNode = "/";
    private String restoreFlagNode = "/";
    private String zkLockNode = "/";
    private ZooKeeper zk;

    public ClearZookeeperLock() throws ClearZookeeperLockException {

        try {
            ZKConnection.initZkConnect();
            zk = ZKConnection.getZK();
            rootNode = ZKConnection.getRootNode();
            // Builds paths without a double slash: root "/kafka" gives "/kafka/RestoreTimeStamp"
            // and "/kafka/LockNode".
            if (rootNode.compareTo("/") == 0) {
                restoreFlagNode = rootNode + "RestoreTimeStamp";
                zkLockNode = rootNode + "LockNode";
            } else {
                restoreFlagNode = rootNode + "/RestoreTimeStamp";
                zkLockNode = rootNode + "/LockNode";
            }
        }  catch (Exception e) {
            LOGGER.error("backup info in zk failed, due to", e);
            throw new ClearZookeeperLockException("backup info in zk failed");
        }

    }

    /**
     * Treats a node that is already gone as success, including one removed between the exists
     * check and the delete; version -1 deletes whatever the version. Returns false only on
     * interruption; other ZooKeeper errors, such as a node that still has children, propagate.
     */
    public boolean deleteNode(String nodePath) throws KeeperException {
        try {
            Stat stat = zk.exists(nodePath, true);
            if (stat == null) {
                LOGGER.info("node {} has been delete! ", nodePath);
                return true;
            } else {
                zk.delete(nodePath, -1);
                return true;
            }
        } catch (KeeperException.NoNodeException e) {
            LOGGER.error("no node for {}, it is deleted, due to {}", nodePath, e);
            return true;
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in checking timeStamp node exit.", e);
            Thread.currentThread().interrupt();
            return false;
        }

    }

    public boolean clearZKlock() throws ClearZookeeperLockException {
        try {
            // Without a chroot nothing is deleted, yet true is returned, so the caller reports
            // success and stops retrying.
            if (rootNode.compareTo("/") == 0) {
                LOGGER.error("kafka has register in root node of Zookeeper, cannot restore it!");
                return true;
            } else {
                 // The && skips the lock node when deleting the timestamp node returns false.
                 return deleteNode(restoreFlagNode) && deleteNode(zkLockNode);
            }

        } catch (KeeperException e)  {
            LOGGER.error("Clear lastRestoreTimeStamp failed, due to {}", e);
            throw new ClearZookeeperLockException("Exception Clear lastRestoreTimeStamp in zk failed");
        } catch (Exception e)  {
            LOGGER.error("restore info in zk failed, due to", e);
            throw new ClearZookeeperLockException("Exception info in zk failed");

        } finally {
            ZKConnection.closeZkConnection();
        }
    }

}
