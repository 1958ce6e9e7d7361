/*
 * Base of all session messages: each subclass names its group and may add fields in toTree, and
 * this class fills the common keys. The id and timestamp are fixed when the object is made,
 * setTimestamp can replace the timestamp, and the text and debug info are optional.
 */
package com.garbero.android.messages;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;
import com.garbero.android.util.Strings;

/**
 * A message of a session: its group, type, time, text and debug info, written as a tree.
 * The random id names the attachments of an issue and is the issue id the server answers with.
 */
public abstract class Message {

    private final String id = Strings.randomString();
    private final String type;
    /**
     * Taken at construction, so a message keeps the time it was made unless setTimestamp changes
     * it.
     */
    private double timestamp = Common.getCurrentTimestamp();
    private String message;
    private DebugInfo debugInfo;

    public Message(String type) {
        this.type = type;
    }

    public abstract String getGroup();

    public String getId() {
        return id;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public Tree toTree() {
        Tree tree = new Tree();
        tree.setValue(Protocol.MC.GROUP, getGroup());
        tree.setValue(Protocol.MC.TYPE, type);
        // Only the issue group writes the id as the issue id; every message still uses the id as
        // its storage name in Session.putMessage.
        if (Protocol.MC.GROUP_ISSUE.equals(getGroup())) {
            tree.setValue(Protocol.MC.ISSUE_ID, id);
        }
        tree.setValue(Protocol.CC.TIMESTAMP, timestamp);
        tree.setValue(Protocol.MC.MESSAGE, message);
        tree.setValue(Protocol.MC.DEBUG_INFO, debugInfo == null ? null : debugInfo.toTree());
        return tree;
    }
}
