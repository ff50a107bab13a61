/*
 * Checked exception reporting a failed ZooKeeper backup by message only.
 */
package com.huawei.cloudsop.kafka.backup;

public class BackupZkInfoException extends Exception {

    public BackupZkInfoException(String message) {
        super(message);
    }
}
