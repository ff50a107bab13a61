/*
 * Checks that ClearZookeeperLock deletes RestoreTimeStamp and LockNode under the chroot, keeps
 * every other child, and still reports success on a second run when both are already gone.
 */
package com.huawei.cloudsop.kafka.postrestore;

import static com.huawei.cloudsop.kafka.TestZooKeeper.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.kafka.TestZooKeeper;

import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;

class ClearZookeeperLockTest {

    @Test
    void clearDeletesTimestampAndLockAndSucceedsWhenTheyAreGone() throws Exception {
        try (TestingServer server = TestZooKeeper.startServer("/kafka")) {
            ZooKeeper zk = TestZooKeeper.connect(server);
            create(zk, "/kafka", null, CreateMode.PERSISTENT);
            create(zk, "/kafka/brokers", "b", CreateMode.PERSISTENT);
            create(zk, "/kafka/RestoreTimeStamp", "100", CreateMode.PERSISTENT);
            create(zk, "/kafka/LockNode", null, CreateMode.PERSISTENT);

            assertTrue(new ClearZookeeperLock().clearZKlock());
            // Only brokers is left, so the other children were not touched.
            assertEquals(Arrays.asList("brokers"), zk.getChildren("/kafka", false));

            // By now neither node exists, so missing nodes must still count as success.
            assertTrue(new ClearZookeeperLock().clearZKlock());
            zk.close();
        }
    }
}
