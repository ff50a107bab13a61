/*
 * Command-line entry that clears the post-restore ZooKeeper nodes, retrying up to ten times 30
 * seconds apart with a fresh connection each time, exiting 0 on success and 1 after all attempts
 * fail.
 */
package com.huawei.cloudsop.kafka.postrestore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * main class of cluster restore
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(com.huawei.cloudsop.kafka.restore.Main.class);

    private static final int RETRY = 10;
    private static final int RESTORE_RETRY_BACK_OFF_MS = 30000;


    public static void main(String[] args) {
        LOGGER.info("Start to clear lockNode in Zookeeper");
        int retry = RETRY;
        while (retry != 0) {
            try {
                ClearZookeeperLock clearZookeeperLock = new ClearZookeeperLock();
                // A false result, from an interrupted delete, falls through to the same retry path
                // as an exception.
                if (clearZookeeperLock.clearZKlock()) {
                    LOGGER.info("Clear lastRestoreTimeStamp and zkLock success");
                    System.exit(0);
                }
            } catch (ClearZookeeperLockException e) {
                LOGGER.error("Clear lastRestoreTimeStamp info failed, retry : {}", retry);
            }
            retry--;
            try {
                Thread.sleep(RESTORE_RETRY_BACK_OFF_MS);
            } catch (InterruptedException e) {
                // Restoring the flag makes later Thread.sleep calls throw immediately, so the
                // remaining retries run back to back.
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Clear lastRestoreTimeStamp failed after {} retries.", RETRY);

        System.exit(1);
    }
}
