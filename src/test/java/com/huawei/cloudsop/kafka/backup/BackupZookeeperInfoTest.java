/*
 * Checks that BackupZookeeperInfo saves the tree under the chroot named in server.properties as
 * nested NodeUnit JSON, and that it fails when a node is missing or the thread is interrupted. All
 * tests share one server and one client, built once. No test changes the tree, so sharing them is
 * enough. The client has no chroot, so it creates every node by its full path, starting with
 * "/kafka".
 */
package com.huawei.cloudsop.kafka.backup;

import static com.huawei.cloudsop.kafka.TestZooKeeper.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cloudsop.kafka.NodeUnit;
import com.huawei.cloudsop.kafka.TestZooKeeper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupZookeeperInfoTest {

    private static TestingServer server;
    private static ZooKeeper zk;

    @BeforeAll
    static void startServer() throws Exception {
        // Writes "/kafka" as the chroot into server.properties under APP_ROOT, which is where the
        // code under test looks for its connection.
        server = TestZooKeeper.startServer("/kafka");
        zk = TestZooKeeper.connect(server);
        // ZooKeeper create makes no parents, so each node here must come after its parent.
        create(zk, "/kafka", "root", CreateMode.PERSISTENT);
        create(zk, "/kafka/brokers", "b", CreateMode.PERSISTENT);
        // With null data the backup reads back as "null", not as empty bytes.
        create(zk, "/kafka/brokers/ids", null, CreateMode.PERSISTENT);
        // The node lives only while the zk session is open, so the backup must mark it not
        // permanent.
        create(zk, "/kafka/brokers/ids/0", "broker-0", CreateMode.EPHEMERAL);
        create(zk, "/kafka/config", "c", CreateMode.PERSISTENT);
        create(zk, "/kafka/config/topics", "t", CreateMode.PERSISTENT);
    }

    @AfterAll
    static void stopServer() throws Exception {
        zk.close();
        server.close();
    }

    @Test
    void backupWritesTheTreeUnderTheRootToJson(@TempDir Path dir) throws Exception {
        File file = dir.resolve("backup.json").toFile();

        assertTrue(new BackupZookeeperInfo(file.getPath()).backup());

        // Node names in the file are full paths that include the chroot, so the root is "/kafka".
        NodeUnit root = new ObjectMapper().readValue(file, NodeUnit.class);
        Map<String, String> nodes = new TreeMap<>();
        collect(root, nodes);
        Map<String, String> expected = new TreeMap<>();
        // Each value is "data isPermanent", as built by collect.
        expected.put("/kafka", "root true");
        expected.put("/kafka/brokers", "b true");
        expected.put("/kafka/brokers/ids", "null true");
        expected.put("/kafka/brokers/ids/0", "broker-0 false");
        expected.put("/kafka/config", "c true");
        expected.put("/kafka/config/topics", "t true");
        assertEquals(expected, nodes);
    }

    @Test
    void backupOfAMissingNodeFails() throws Exception {
        BackupZookeeperInfo backupZookeeperInfo = new BackupZookeeperInfo("unused.json");

        // The path is given with the chroot included, and the node does not exist, so reading it
        // throws.
        assertThrows(BackupZkInfoException.class, () -> backupZookeeperInfo.backupNodes("/kafka/missing"));
    }

    @Test
    void interruptedBackupFails(@TempDir Path dir) throws Exception {
        BackupZookeeperInfo backupZookeeperInfo = new BackupZookeeperInfo(dir.resolve("backup.json").toString());
        // The interrupt flag is set before the call so that the ZooKeeper wait inside backup is
        // interrupted.
        Thread.currentThread().interrupt();
        try {
            assertThrows(BackupZkInfoException.class, backupZookeeperInfo::backup);
        } finally {
            // Clears the flag so that it cannot leak into later tests or into the @AfterAll close.
            Thread.interrupted();
        }
    }

    /**
     * Flattens the tree, checking that each child is stored under its own parent.
     */
    private static void collect(NodeUnit node, Map<String, String> nodes) {
        byte[] data = node.getData();
        String text = data == null ? "null" : new String(data, StandardCharsets.UTF_8);
        nodes.put(node.getNodeName(), text + " " + node.getIsPermanent());
        for (NodeUnit child : node.getChildrens()) {
            String name = child.getNodeName();
            // Cutting the name at the last '/' gives the parent path, e.g. "/kafka/brokers/ids/0"
            // gives "/kafka/brokers/ids".
            assertEquals(node.getNodeName(), name.substring(0, name.lastIndexOf('/')));
            collect(child, nodes);
        }
    }
}
