/*
 * Command-line entry that backs up ZooKeeper to the file named by the first argument, retrying up
 * to ten times with a fresh connection each time and exiting 0 on success, 1 otherwise.
 */
package com.huawei.cloudsop.kafka.backup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * main class of Zookeeper info backup
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);


    private static final int RETRY = 10;
    private static final int RETRY_BACK_OFF_MS = 5000;


    public static void main(String[] args) {

        // No argument means no target file, so exit 1 before any connection is made.
        if (args.length == 0) {
            LOGGER.error("Backup directory is empty, back up Zookeeper info fail !");
            System.exit(1);
        }

        int retry = RETRY;
        while (retry != 0) {
            try {
                BackupZookeeperInfo backupZookeeperInfo = new BackupZookeeperInfo(args[0]);
                if (backupZookeeperInfo.backup()) {
                    LOGGER.info("Backup Zookeeper info success");

                    System.exit(0);
                }
            } catch (BackupZkInfoException e) {
                LOGGER.error("Backup Zookeeper info failed, retry : {}", retry);
            }
            retry--;
            try {
                Thread.sleep(RETRY_BACK_OFF_MS);
            } catch (InterruptedException e) {
                // With the flag restored, each later Thread.sleep throws at once, so the remaining
                // retries run without the pause.
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Backup Zookeeper info failed after {} retries.", RETRY);
        System.exit(1);


    }

}
