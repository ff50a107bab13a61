/*
 * One node of an in-memory copy of a ZooKeeper tree, holding its full path, whether it is
 * persistent, its raw payload and its children; the backup builds these recursively and Jackson
 * writes the root to JSON through the getters.
 */
package com.huawei.cloudsop.kafka;

import java.util.ArrayList;
import java.util.List;

public class NodeUnit {

    private String nodeName;

    boolean isPermanent;

    /**
     * Copied on the way in and out so no caller shares the stored array; setData(null) leaves the
     * current value unchanged.
     */
    byte data[];

    /**
     * Starts as an empty mutable list that the backup appends to through getChildrens; the
     * four-argument constructor and setChildrens keep the caller's list itself, not a copy.
     */
    List<NodeUnit> childrens = new ArrayList<NodeUnit>();

    public NodeUnit() {

    }

    public NodeUnit(String nodeName, boolean isPermanent, byte[] data, List<NodeUnit> childrens) {
        this.nodeName = nodeName;
        this.isPermanent = isPermanent;
        if (data != null) {
            this.data = data.clone();
        }
        this.childrens = childrens;
    }

    public NodeUnit(String nodeName, boolean isPermanent, byte[] data) {
        this.nodeName = nodeName;
        this.isPermanent = isPermanent;
        if (data != null) {
            this.data = data.clone();
        }
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean getIsPermanent() {
        return isPermanent;
    }

    public void setPermanent(boolean isPermanent) {
        this.isPermanent = isPermanent;
    }

    public byte[] getData() {
        if (data != null) {
            return data.clone();
        }
        return null;
    }

    public void setData(byte[] data) {
        if (data != null) {
            this.data = data.clone();
        }
    }

    public void setChildrens(List<NodeUnit> childrens) {
        this.childrens = childrens;
    }

    public List<NodeUnit> getChildrens() {
        return childrens;
    }
}
