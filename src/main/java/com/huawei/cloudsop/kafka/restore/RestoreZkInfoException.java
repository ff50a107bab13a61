/*
 * Checked exception, with a message, for a failed step of the ZooKeeper restore.
 */
package com.huawei.cloudsop.kafka.restore;

public class RestoreZkInfoException extends Exception {
    public RestoreZkInfoException(String message) {
        super(message);
    }
}
