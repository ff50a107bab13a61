/*
 * Checked exception reporting a failed lock cleanup by message only.
 */
package com.huawei.cloudsop.kafka.postrestore;

public class ClearZookeeperLockException extends Exception{

    public ClearZookeeperLockException(String message) {
        super(message);
    }
}
