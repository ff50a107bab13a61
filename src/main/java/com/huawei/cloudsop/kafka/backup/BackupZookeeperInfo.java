/*
 * Copies a ZooKeeper subtree into a JSON file. The constructor opens the shared connection and
 * takes the chroot from the Kafka config; backup calls backupZkInfo, which checks the root exists,
 * walks it depth-first with backupNodes into a NodeUnit tree and writes that tree with Jackson.
 * backup then closes the connection in every case, so an instance serves one backup only.
 */
package com.huawei.cloudsop.kafka.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cloudsop.kafka.NodeUnit;
import com.huawei.cloudsop.kafka.ZKConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupZookeeperInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupZookeeperInfo.class);

    /**
     * Replaced in the constructor by the chroot from zookeeper.connect, e.g. "/kafka".
     */
    private String rootNode = "/";
    private Path backupFilePath;
    private ZooKeeper zk;

    /**
     * Opens the shared connection. Any failure, including a missing properties file, becomes
     * BackupZkInfoException. backupFilePath is the output file.
     */
    public BackupZookeeperInfo(String backupFilePath) throws BackupZkInfoException {

        try {
            ZKConnection.initZkConnect();
            this.backupFilePath = Paths.get(backupFilePath);
            zk = ZKConnection.getZK();
            rootNode = ZKConnection.getRootNode();
        }  catch (Exception e) {
            LOGGER.error("backup info in zk failed, due to", e);
            throw new BackupZkInfoException("backup info in zk failed");
        }

    }

    /**
     * Recursive, so stack depth follows znode depth. A node counts as permanent when its ephemeral
     * owner session is 0, i.e. it is not ephemeral. If a child vanishes between listing and
     * visiting, its existence check throws and the whole walk fails.
     */
    public NodeUnit backupNodes(String znode) throws KeeperException, InterruptedException, BackupZkInfoException {
        // First we should check whether the znode is existed.
        Stat stat = znodeExists(znode);
        if (stat == null) {
            // back up stop
            LOGGER.error("Node {} is not existed in Zookeeper", znode);
            throw new BackupZkInfoException("Node " + znode + " is not existed in Zookeeper");
        } else {
            byte[] data = zk.getData(znode, null, null);

            NodeUnit nodeUnit = new NodeUnit(znode, stat.getEphemeralOwner() == 0, data);
            List<String> children = zk.getChildren(znode, false);
            for (String child : children) {
                // Avoids a double slash: children of "/" become "/brokers", children of "/kafka"
                // become "/kafka/brokers".
                if (znode.compareTo("/") == 0) {
                    nodeUnit.getChildrens().add(backupNodes(znode + child));
                } else {
                    nodeUnit.getChildrens().add(backupNodes(znode + "/" + child));
                }

            }
            return nodeUnit;
        }
    }

    /**
     * createNewFile fails with IOException when the parent directory is missing; an existing file
     * is overwritten by writeValue.
     */
    public void backupZkInfo() throws KeeperException, BackupZkInfoException, IOException {
        try {
            LOGGER.info("starting backup Zookeeper Info, the root node is {}", rootNode);
            Stat stat = znodeExists(rootNode);
            if (stat == null) {
                // back up stop
                throw new BackupZkInfoException("the root node is not existed in Zookeeper");
            } else {
                NodeUnit nodeUnit = backupNodes(rootNode);
                // serialize the nodeUnit Object into file
                ObjectMapper mapper = new ObjectMapper();
                File backupFile = new File(backupFilePath.toString());
                LOGGER.info("backup File is {}", backupFile.toString());
                if (!backupFile.exists()) {
                    boolean res = backupFile.createNewFile();
                    if (!res) {
                        LOGGER.error("File could not create");
                        throw new IOException("File could not create");
                    }
                }
                mapper.writeValue(backupFile, nodeUnit);
            }

        } catch (KeeperException e) {
            LOGGER.error("Zookeeper Connection", e);
            throw e;
        } catch (InterruptedException e) {
            LOGGER.error("Thread interrupted in getZkChildren.", e);
            Thread.currentThread().interrupt();
            throw new BackupZkInfoException("Thread interrupted in backup");
        } catch (IOException e) {
            LOGGER.error("IOException occur when doing backup");
            throw e;
        }
    }

    /**
     * Passing true registers a one-time watch on the default watcher, the no-op one given when the
     * connection was opened.
     */
    public Stat znodeExists(String path) throws KeeperException, InterruptedException {
        return zk.exists(path, true);
    }

    /**
     * Returns true or throws; it never returns false. The finally block closes the shared
     * connection whatever the outcome, so a retry must build a new instance.
     */
    public boolean backup() throws BackupZkInfoException {
        try {
            backupZkInfo();
        } catch (Exception e) {
            LOGGER.error("backup info in zk failed, due to", e);
            throw new BackupZkInfoException("backup info in zk failed");
        } finally {
            ZKConnection.closeZkConnection();
        }
        return true;
    }

}
