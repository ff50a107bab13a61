/*
 * Process-wide ZooKeeper connection set up from Kafka's server.properties. initZkConnect must run
 * first: it resolves the file under APP_ROOT, reads zookeeper.connect, splits it into the host
 * list and chroot path, and opens a client. getZK and getRootNode then hand that static state to
 * the backup and post-restore tools, and closeZkConnection ends the session. All state is static,
 * so each initZkConnect call replaces the client and host list for the whole process.
 */
package com.huawei.cloudsop.kafka;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKConnection.class);

    private static final String ENV_APP_ROOT = "APP_ROOT";
    private static final String SERVER_PROPERTIES_PATH = "tools/kafka/config/server.properties";
    private static final String KEY_ZOOKEEPER_CONNECT = "zookeeper.connect";

    private static final int ZK_SESSION_TIMEOUT = 30000;
    private static final char SPLITER = '/';

    /**
     * Stays "/" unless a connect string carried a chroot; being static, a value set by one
     * initZkConnect call persists into later ones.
     */
    private static String rootNode = "/";
    private static String zookeeperConnect;
    private static ZooKeeper zk;

    /**
     * Throws IOException, after logging, when the file is absent or unreadable; the client is
     * created only after the properties load succeeds.
     */
    public static void initZkConnect() throws IOException {
        Path serverPropertiesFile = getServerProperties();

        FileInputStream inputStream = null;
        try {
            File file = FileUtils.getFile(serverPropertiesFile.toString());
            if (null == file || !file.exists()) {
                LOGGER.error("File load failed.");
                throw new IOException("File load failed.");
            }
            inputStream = new FileInputStream(file.getCanonicalFile());

            Properties properties = new Properties();
            properties.load(inputStream);

            // zookeeper.connect may carry a chroot: "h1:2181,h2:2181/kafka" splits into
            // "h1:2181,h2:2181" and "kafka", giving rootNode "/kafka"; a chroot "/a/b" gives rootNode
            // "/a/b". Without a chroot rootNode keeps its value.
            String[] zkListAndRootNode = properties.getProperty(KEY_ZOOKEEPER_CONNECT).split(String.valueOf(SPLITER), 2);
            zookeeperConnect = zkListAndRootNode[0];
            if (zkListAndRootNode.length == 2) {
                rootNode = SPLITER + zkListAndRootNode[1];
            }

        } catch (IOException e) {
            LOGGER.error("init Zookeeper Connection failed");
            throw e;
        } finally {
            closeQuiet(inputStream);
        }

        // The ZooKeeper constructor may return before the session is established, and this watcher
        // ignores every event, including those from the exists watches callers register.
        zk = new ZooKeeper(zookeeperConnect, ZK_SESSION_TIMEOUT, new Watcher() {
            @Override
            public void process(WatchedEvent we) {

            }
        });

    }

    public static ZooKeeper getZK() {
        return zk;
    }

    public static String getRootNode() {
        return rootNode;
    }

    /**
     * Logs and swallows close failures so they cannot replace an exception already propagating
     * from the try block.
     */
    private static void closeQuiet(Closeable closeable) {

        if (closeable != null) {
            try {
                closeable.close();
            } catch (FileNotFoundException e) {
                LOGGER.error("FileNotFoundException occur while closing zk");
            } catch (IOException e) {
                LOGGER.error("IOException occur while closing zk.");
            }
        }

    }

    /**
     * With APP_ROOT=/opt/app this gives /opt/app/tools/kafka/config/server.properties; when unset,
     * the path resolves against the working directory.
     */
    private static Path getServerProperties() {
        String appRoot = System.getenv(ENV_APP_ROOT);
        if (appRoot == null) {
            appRoot = ".";
        }
        return Paths.get(appRoot, SERVER_PROPERTIES_PATH);
    }

    public static void closeZkConnection() {
        if (zk != null) {
            try {
                zk.close();
            } catch (InterruptedException e) {
                LOGGER.error("Main thread interrupted in closeZkConnection.", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.error("Exception occur in closing ZK client:", e);
            }

        }
    }

}
