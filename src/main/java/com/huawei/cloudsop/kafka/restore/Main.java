package com.huawei.cloudsop.kafka.restore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
    private static final int RETRY = 20;
    private static final int RESTORE_RETRY_BACK_OFF_MS = 10 * 1000;

    /**
     * restore znode info according the content of the backup file
     *
     * @param args need two args, backupFilePath and backupTimeStamp
     */
    public static void main(String[] args) {
        // args[0] is the backup file path and args[1] the backup timestamp, compared with the one
        // stored in ZooKeeper.
        if (args.length < 2) {
            LOGGER.error("Restore directory is empty, restore Zookeeper info fail!");
            System.exit(1);
        }
        LOGGER.info("Start to restore file {}", args[0]);

        String backupTimeStamp = args[1];

        // Up to 20 attempts with a 10 s pause after each failure, including the last one.
        int retry = RETRY;
        while (retry != 0) {
            try {
                // A new instance is built on every attempt because restore closes the ZooKeeper
                // connection in its finally block. A constructor failure counts as a failed
                // attempt.
                if (new RestoreZookeeperInfo(args[0]).restore(backupTimeStamp)) {
                    LOGGER.info("Restore Zookeeper info success");
                    System.exit(0);
                }
            } catch (RestoreZkInfoException e) {
                LOGGER.error("Restore Zookeeper info failed, retry : {}", retry);
            }
            retry--;
            try {
                Thread.sleep(RESTORE_RETRY_BACK_OFF_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Restore Zookeeper info failed after {} retries.", RETRY);
        System.exit(1);
    }
}
