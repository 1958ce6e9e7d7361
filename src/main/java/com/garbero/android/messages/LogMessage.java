/*
 * A log-line message in the LOG group: toTree adds a level and a tag, both set after construction,
 * to the base message tree.
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

public class LogMessage extends Message {

    private String level;
    private String tag;

    public LogMessage(String type) {
        super(type);
    }

    @Override
    public String getGroup() {
        return "LOG";
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public Tree toTree() {
        // level sits at the top of the tree, where Configuration.filterMessage reads it
        Tree tree = super.toTree();
        tree.setValue(Protocol.MC.LEVEL, level);
        // A level or tag that was never set is null and is left out of the JSON.
        tree.setValue(Protocol.MC.TAG, tag);
        return tree;
    }
}
