package com.huawei.cloudsop.kafka;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * A real ZooKeeper server for the tests, named in the server.properties that ZKConnection reads
 * under APP_ROOT with the given chroot, and a plain client to set up and read the tree.
 */
public final class TestZooKeeper {

    private TestZooKeeper() {
    }

    public static TestingServer startServer(String chroot) throws Exception {
        TestingServer server = new TestingServer();
        useChroot(server, chroot);
        return server;
    }

    public static void useChroot(TestingServer server, String chroot) throws Exception {
        Path properties = Paths.get(System.getenv("APP_ROOT"), "tools/kafka/config/server.properties");
        Files.createDirectories(properties.getParent());
        String line = "zookeeper.connect=" + server.getConnectString() + chroot + "\n";
        Files.write(properties, line.getBytes(StandardCharsets.UTF_8));
    }

    public static ZooKeeper connect(TestingServer server) throws Exception {
        return new ZooKeeper(server.getConnectString(), 30000, event -> { });
    }

    public static void create(ZooKeeper zk, String path, String data, CreateMode mode) throws Exception {
        byte[] bytes = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
        zk.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
    }

    /**
     * Every node under path, path included, with its data as text ("" when it has none).
     */
    public static Map<String, String> tree(ZooKeeper zk, String path) throws Exception {
        Map<String, String> nodes = new TreeMap<>();
        byte[] data = zk.getData(path, false, null);
        nodes.put(path, data == null ? "" : new String(data, StandardCharsets.UTF_8));
        for (String child : zk.getChildren(path, false)) {
            nodes.putAll(tree(zk, path + "/" + child));
        }
        return nodes;
    }
}
