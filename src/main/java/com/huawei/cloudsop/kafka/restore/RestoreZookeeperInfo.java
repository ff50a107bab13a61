/*
 * Rebuilds a ZooKeeper subtree from a JSON backup file and clears the local kafka-logs directory
 * afterwards. The constructor opens the connection through ZKConnection and derives the
 * restore-flag and lock node paths under the configured root. restore drives the steps in order:
 * it ensures the root exists, takes an ephemeral lock node with retries, and compares the flag
 * node with the backup timestamp. It then reads the backup, deletes the subtree except the root,
 * flag and lock nodes, recreates the persistent nodes, writes the timestamp and deletes
 * kafka-logs. The connection is closed in restore's finally block, so an instance serves one
 * restore attempt.
 */
package com.huawei.cloudsop.kafka.restore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.cloudsop.kafka.NodeUnit;
import com.huawei.cloudsop.kafka.ZKConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreZookeeperInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreZookeeperInfo.class);
    /**
     * Read once at class load; the kafka-logs directory under it is deleted both after a restore
     * and when the restore is skipped.
     */
    private static final String APP_SHARE_PATH = DefaultEnvUtil.getAppShareDir();
    /**
     * Separator used to find a node's parent path.
     */
    private static final char SPLITER = '/';
    /**
     * With the 5 s backoff, restore makes 11 lock attempts and 11 sleeps, about 55 s, before
     * giving up.
     */
    private static final int ACQUIRE_LOCK_RETRY = 11;
    private static final int ACQUIRE_LOCK_RETRY_BACKOFF_MS = 5 * 1000;
    private Path restoreFilePath;
    /**
     * These "/" defaults are replaced in the constructor.
     */
    private String rootNode = "/";
    private String restoreFlagNode = "/";
    private String zkLockNode = "/";
    private String lockSeqName = "seque-";

    private ZooKeeper zk;
    private CountDownLatch countDownLatch;

    /**
     * RestoreZookeeperInfo
     *
     * @param backupFilePath the backup file the zookeeper info is restored from
     * @throws RestoreZkInfoException restore zookeeper info failed
     */
    public RestoreZookeeperInfo(String backupFilePath) throws RestoreZkInfoException {
        // set zookeeper values
        try {
            ZKConnection.initZkConnect();
            zk = ZKConnection.getZK();
            rootNode = ZKConnection.getRootNode();
            // A root of "/" gets no extra slash: root "/" gives "/RestoreTimeStamp", while root
            // "/kafka" gives "/kafka/RestoreTimeStamp".
            if (rootNode.compareTo("/") == 0) {
                restoreFlagNode = rootNode + "RestoreTimeStamp";
                zkLockNode = rootNode + "LockNode";
                lockSeqName = zkLockNode + "/seque-";
            } else {
                restoreFlagNode = rootNode + "/RestoreTimeStamp";
                zkLockNode = rootNode + "/LockNode";
                lockSeqName = zkLockNode + "/seque-";
            }
            restoreFilePath = Paths.get(backupFilePath);
        } catch (Exception e) {
            LOGGER.error("backup info in zk failed, due to", e);
            throw new RestoreZkInfoException("backup info in zk failed");
        }
    }

    /**
     * Post-order delete: children are removed before their parent, because ZooKeeper refuses to
     * delete a node that still has children.
     */
    private void deleteNode(String node) throws KeeperException, InterruptedException {
        // The reserved /zookeeper subtree is not even listed.
        if (node.compareTo("/zookeeper") == 0) {
            LOGGER.info("cannot delelte node {}", node);
            return;
        }
        try {
            List<String> children = zk.getChildren(node, false);
            for (String child : children) {
                // Children of "/" are joined without a second slash, so "/" plus "a" gives "/a",
                // not "//a".
                if (node.compareTo("/") == 0) {
                    deleteNode(node + child);
                } else {
                    deleteNode(node + "/" + child);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in getZkChildren.", e);
            Thread.currentThread().interrupt();
            throw e;
        }
        try {
            // Protected nodes survive, although their children were already visited. Because
            // startsWith is used, every path under the lock node is kept, as is any sibling whose
            // name begins with the lock node path.
            if (node.compareTo("/") == 0 || node.startsWith(zkLockNode) || node.compareTo(restoreFlagNode) == 0 ||
                    node.compareTo(rootNode) == 0 || node.compareTo("/zookeeper") == 0) {
                LOGGER.info("skip deleting {}", node);
                return;
            }
            // Version -1 deletes whatever the current version is.
            zk.delete(node, -1);
            LOGGER.info("node deleted seccuss: {}", node);
        } catch (KeeperException.NoNodeException e) {
            LOGGER.error("NoNode error in deleting: {}", e);
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in deleteNode.", e);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /**
     * Pre-order create: each parent is created before its children. An ephemeral node is skipped
     * together with its whole subtree, because the method returns before the child loop.
     */
    private void restoreNode(NodeUnit nodeUnit) throws KeeperException, InterruptedException {
        String nodeName = nodeUnit.getNodeName();
        if (nodeName.compareTo("/zookeeper") == 0) {
            LOGGER.info("cannot paste node {}", nodeUnit.getNodeName());
            return;
        }
        try {
            if (!nodeUnit.getIsPermanent()) {
                LOGGER.info("Node {} is EPHEMERAL, ignore", nodeUnit.getNodeName());
                return;
            }
            // Restored nodes get the backed-up data, open ACLs and persistent mode.
            zk.create(nodeName, nodeUnit.getData(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // Only the nodes that deleteNode keeps may already exist. Their children are still
            // restored. Any other existing node aborts the restore.
            if (nodeName.compareTo(rootNode) == 0 || nodeName.compareTo(restoreFlagNode) == 0 ||
                    nodeName.compareTo(zkLockNode) == 0) {
                LOGGER.info("{} need not be created in restore", nodeName);
            } else {
                throw e;
            }
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in getZkChildren.", e);
            Thread.currentThread().interrupt();
            throw e;
        }
        LOGGER.info("node created success {}", nodeUnit.getNodeName());
        for (NodeUnit child : nodeUnit.getChildrens()) {
            restoreNode(child);
        }
    }

    /**
     * Passing true registers the default watcher. On interrupt it returns null, which callers read
     * as "node missing"; needRestore then answers true.
     */
    public Stat znodeExists(String path) throws KeeperException {
        try {
            return zk.exists(path, true);
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in znode_exists.", e);
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * returns true if next restore is needed. (RestoreTimeStamp is not existed or backupTimeStamp is not the same with
     * last restoredtimestamp.) returns false if  next restore is not needed. (RestoreTimeStamp is existed
     * and backupTimeStamp is the same with last restored timestamp.)
     *
     * @param backupTimeStamp timestamp of the backup to restore
     * @return whether the restore is needed
     * @throws RestoreZkInfoException checking the restore flag failed
     */
    public boolean needRestore(String backupTimeStamp) throws RestoreZkInfoException {
        try {
            LOGGER.info("checking restoreFlagNode {}", restoreFlagNode);
            Stat stat = znodeExists(restoreFlagNode);
            if (stat == null) {
                LOGGER.info("RestoreTimeStamp is not existed in Zookeeper, start to delete and restore zk info");
                return true;
            }
            // The timestamp is decoded with the platform default charset, the same one
            // setRestoreTimeStamp uses to write it.
            byte[] bytes = zk.getData(restoreFlagNode, null, null);
            String lastRestoreTimeStamp = new String(bytes, Charset.defaultCharset());
            if (backupTimeStamp.compareTo(lastRestoreTimeStamp) == 0) {
                LOGGER.info("backupTimeStamp is the same with last restored timestamp, " +
                        "it means that restore procedure has finished by another node, no need to restore");

                //should delete the kafka data
                deleteKafkaData(APP_SHARE_PATH + File.separator + "kafka-logs");
                return false;
            } else {
                LOGGER.info("backupTimeStamp is not the same with 1last restored timestamp, start to delete and " +
                        "restore zk info");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("check hasAlreadyRestore flag in zk failed, due to, {}", e);
            throw new RestoreZkInfoException("Exception info in zk failed");
        }
    }

    /**
     * The lock node is ephemeral, so it disappears when the session closes in restore's finally
     * block. If another client creates it between the check and the create, NodeExistsException
     * goes to the caller. Returns false when the node already exists or on interrupt.
     */
    private boolean acquireZKLock() throws KeeperException {
        Stat stat = znodeExists(zkLockNode);

        if (stat == null) {
            try {
                LOGGER.info("zkLock Node is not exist, create zkLock Node {}", zkLockNode);
                zk.create(zkLockNode, null,
                        ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        CreateMode.EPHEMERAL);
                return true;
            } catch (InterruptedException e) {
                LOGGER.error("Thread interrupted in getZkChildren.", e);
                Thread.currentThread().interrupt();
            }

        }
        return false;
    }

    private void setRestoreTimeStamp(String backupTimeStamp) throws KeeperException {
        LOGGER.info("restore finish, set the restoreTimeStamp {}", backupTimeStamp);
        try {
            // Create-or-update: it creates the node first and overwrites it with version -1 if it
            // exists. Because deleteNode keeps the flag node, the overwrite path runs whenever an
            // earlier timestamp is present.
            zk.create(restoreFlagNode, backupTimeStamp.getBytes(Charset.defaultCharset()),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            try {
                zk.setData(restoreFlagNode, backupTimeStamp.getBytes(Charset.defaultCharset()), -1);
            } catch (InterruptedException e1) {
                LOGGER.error("Thread interrupted in setRestoreTimeStamp.", e1);
                Thread.currentThread().interrupt();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in setRestoreTimeStamp.", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Missing parents are created first. A creation by another client between the check and the
     * create is only logged.
     */
    public void createZKnodeIfNoExist(String node) throws KeeperException {
        Stat zkNode = znodeExists(node);

        if (zkNode == null) {
            // A last slash past index 0 means the node has a parent other than "/". For example,
            // "/a/b" has its last slash at index 2, so "/a" is created first. For "/a" the slash
            // is at index 0, which ends the recursion.
            if (node.lastIndexOf(SPLITER) > 0) {
                createZKnodeIfNoExist(node.substring(0, node.lastIndexOf(SPLITER)));
            }
            try {
                LOGGER.info("root Node is not exist, create root Node {}", node);
                zk.create(node, null,
                        ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                LOGGER.error("Node {} has been created", node);
            } catch (InterruptedException e) {
                // An interrupt is swallowed after the thread's flag is restored, so the node may
                // be left uncreated.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void deleteKafkaData(String dataPath) throws RestoreZkInfoException {
        try {
            // Files are deleted as they are visited, and each directory after its contents, so
            // dataPath itself is removed too. A missing path makes the walk throw, which ends up
            // as RestoreZkInfoException.
            Files.walkFileTree(Paths.get(dataPath), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOGGER.error("delete File failed");
            throw new RestoreZkInfoException("delete data failed.");
        }

    }


    public boolean restore(String backupTimeStamp) throws RestoreZkInfoException {
        try {
            // register kafka in / of zookeeper or register nmq in /nmq of zookeeper
            if (rootNode.compareTo("/") == 0 || rootNode.compareTo("/nmq") == 0) {
                LOGGER.error("kafka has register in root node of Zookeeper or it is nmq, no restore it!");
                return true;
            }
            // The root must exist before the lock node can be created beneath it.
            createZKnodeIfNoExist(rootNode);
            int retry = ACQUIRE_LOCK_RETRY;

            // The loop stops on the first successful acquire. After 11 failures, retry reaches 0
            // and the loop ends without a further attempt.
            while (retry != 0 && !acquireZKLock()) {
                LOGGER.error("cannot occupied lock in 5s, retry:{}", retry);
                retry--;//total 1 min
                try {
                    Thread.sleep(ACQUIRE_LOCK_RETRY_BACKOFF_MS);
                } catch (InterruptedException e) {
                    LOGGER.error("Thread interrupted in sleep for waiting code.", e);
                    Thread.currentThread().interrupt();
                }
            }

            // retry is 0 only when all 11 attempts failed, because a success exits the loop with
            // retry still positive.
            if (retry <= 0) {
                LOGGER.error("restore info in zk failed, because cannot acquire zk lock in {}s",
                        ACQUIRE_LOCK_RETRY_BACKOFF_MS * ACQUIRE_LOCK_RETRY);
                throw new RestoreZkInfoException("restore info in zk failed, because cannot acquire zk lock");
            }

            LOGGER.info("acquire Lock success, begin to restore");
            // The flag is checked while the lock is held, so only one client at a time compares
            // and then writes it.
            if (!needRestore(backupTimeStamp)) {
                LOGGER.info("Zookeeper info has been restored by another node, need not to restore");
                return true;
            }

            ObjectMapper mapper = new ObjectMapper();
            // The backup is parsed before anything is deleted, so an unreadable file fails the
            // attempt while ZooKeeper is still unchanged.
            NodeUnit nodeUnit = mapper.readValue(new File(restoreFilePath.toString()), NodeUnit.class);
            deleteNode(rootNode);//delete all the info in zookeeper to be sure we'll recover info from backup

            LOGGER.info("delete info in zk success, start to restore");
            restoreNode(nodeUnit);

            // The timestamp is written only after every node was created. If restoreNode fails
            // partway, the old timestamp, or none, stays in place, and a later attempt deletes and
            // restores again.
            setRestoreTimeStamp(backupTimeStamp);
            deleteKafkaData(APP_SHARE_PATH + File.separator + "kafka-logs");
        } catch (RuntimeException e) {
            LOGGER.error("restore info in zk failed, due to", e);
            throw new RestoreZkInfoException("Exception info in zk failed");
        } catch (Exception e) {
            LOGGER.error("restore info in zk failed, due to", e);
            throw new RestoreZkInfoException("Exception info in zk failed");
        } finally {
            // This also runs on the early returns. Closing the session removes the ephemeral lock
            // node, so other clients can acquire the lock.
            ZKConnection.closeZkConnection();
        }
        return true;
    }
}
