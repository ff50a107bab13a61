/*
 * Checks RestoreZookeeperInfo against a live server. A restore puts the backed-up tree back under
 * the chroot, adds RestoreTimeStamp with the given value, and deletes kafka-logs under
 * APP_SHARE_DIR. Once the timestamp exists, a later restore leaves the tree alone. Each test gets
 * a fresh server and tree, because restore rewrites it.
 */
package com.huawei.cloudsop.kafka.restore;

import static com.huawei.cloudsop.kafka.TestZooKeeper.create;
import static com.huawei.cloudsop.kafka.TestZooKeeper.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.kafka.TestZooKeeper;
import com.huawei.cloudsop.kafka.backup.BackupZookeeperInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreZookeeperInfoTest {

    /**
     * APP_SHARE_DIR must be set, since Paths.get throws NullPointerException on a null first part.
     */
    private static final Path KAFKA_LOGS = Paths.get(System.getenv("APP_SHARE_DIR"), "kafka-logs");

    private TestingServer server;
    private ZooKeeper zk;

    @BeforeEach
    void startServer() throws Exception {
        server = TestZooKeeper.startServer("/kafka");
        zk = TestZooKeeper.connect(server);
        create(zk, "/kafka", "root", CreateMode.PERSISTENT);
        create(zk, "/kafka/brokers", "b", CreateMode.PERSISTENT);
        create(zk, "/kafka/brokers/ids", null, CreateMode.PERSISTENT);
        create(zk, "/kafka/config", "c", CreateMode.PERSISTENT);
    }

    @AfterEach
    void stopServer() throws Exception {
        zk.close();
        server.close();
    }

    @Test
    void restoreReplacesTheTreeOnceAndThenOnlyDeletesKafkaLogs(@TempDir Path dir) throws Exception {
        // A second session owns the ephemeral node. Closing it removes the node before restore
        // while zk stays open.
        ZooKeeper broker = TestZooKeeper.connect(server);
        create(broker, "/kafka/brokers/ids/0", "broker-0", CreateMode.EPHEMERAL);
        String file = dir.resolve("backup.json").toString();
        assertTrue(new BackupZookeeperInfo(file).backup());
        broker.close();
        // Version -1 matches any version. This step and the next two make changed data, a deleted
        // subtree and an extra node.
        zk.setData("/kafka/brokers", "changed".getBytes(StandardCharsets.UTF_8), -1);
        ZKUtil.deleteRecursive(zk, "/kafka/config");
        create(zk, "/kafka/extra", "x", CreateMode.PERSISTENT);
        Files.createDirectories(KAFKA_LOGS);
        // A file inside makes the directory non-empty, so the tool's delete has to remove its
        // contents as well.
        Files.createFile(KAFKA_LOGS.resolve("00000.log"));

        assertTrue(new RestoreZookeeperInfo(file).restore("100"));

        Map<String, String> expected = new TreeMap<>();
        // The ephemeral broker node is in the backup but not here, so restore does not bring it
        // back.
        expected.put("/kafka", "root");
        expected.put("/kafka/brokers", "b");
        // tree shows null data as "".
        expected.put("/kafka/brokers/ids", "");
        expected.put("/kafka/config", "c");
        expected.put("/kafka/RestoreTimeStamp", "100");
        assertEquals(expected, tree(zk, "/kafka"));
        assertFalse(Files.exists(KAFKA_LOGS));

        // The extra node is made again so the next check shows whether the second restore touched
        // the tree at all.
        create(zk, "/kafka/extra", "x", CreateMode.PERSISTENT);
        Map<String, String> before = tree(zk, "/kafka");
        Files.createDirectories(KAFKA_LOGS);

        assertTrue(new RestoreZookeeperInfo(file).restore("100"));

        // RestoreTimeStamp is already present, so the tree is unchanged, yet the logs folder is
        // still deleted.
        assertEquals(before, tree(zk, "/kafka"));
        assertFalse(Files.exists(KAFKA_LOGS));
    }

    @Test
    void restoreUnderATwoLevelChrootCreatesTheMissingRoot(@TempDir Path dir) throws Exception {
        // Points the tools at chroot "/a/b" on the same server.
        TestZooKeeper.useChroot(server, "/a/b");
        create(zk, "/a", "a", CreateMode.PERSISTENT);
        create(zk, "/a/b", "root", CreateMode.PERSISTENT);
        create(zk, "/a/b/brokers", "b", CreateMode.PERSISTENT);
        String file = dir.resolve("backup.json").toString();
        assertTrue(new BackupZookeeperInfo(file).backup());
        // Removes both levels, so restore has to create "/a" as well as "/a/b".
        ZKUtil.deleteRecursive(zk, "/a");
        Files.createDirectories(KAFKA_LOGS);

        assertTrue(new RestoreZookeeperInfo(file).restore("100"));

        Map<String, String> expected = new TreeMap<>();
        // The missing root and its parent come back with no data. The backed-up "root" is not
        // written to "/a/b", though its children keep their data.
        expected.put("/a", "");
        expected.put("/a/b", "");
        expected.put("/a/b/brokers", "b");
        expected.put("/a/b/RestoreTimeStamp", "100");
        assertEquals(expected, tree(zk, "/a"));
    }

    @Test
    void restoreFromAFileThatIsNotJsonLeavesTheTree(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("backup.json");
        // The file cannot be parsed as JSON.
        Files.write(file, "not json".getBytes(StandardCharsets.UTF_8));
        Map<String, String> before = tree(zk, "/kafka");

        assertThrows(RestoreZkInfoException.class, () -> new RestoreZookeeperInfo(file.toString()).restore("100"));

        // Parsing fails before anything is written, so the tree is the same as before.
        assertEquals(before, tree(zk, "/kafka"));
    }
}
