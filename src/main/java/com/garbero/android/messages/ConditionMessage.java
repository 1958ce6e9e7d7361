/*
 * Carries a condition-change Tree in the CONDITION group; toTree adds it under the data key of the
 * base message tree.
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

/**
 * A change of the device's condition; the data tree comes from the condition watcher.
 */
public class ConditionMessage extends Message {

    private final Tree data;

    public ConditionMessage(Tree data) {
        // No type is given, and Tree leaves the null type out of the JSON.
        super(null);
        this.data = data;
    }

    @Override
    public String getGroup() {
        return "CONDITION";
    }

    @Override
    public Tree toTree() {
        Tree tree = super.toTree();
        tree.setValue(Protocol.MC.DATA, data);
        return tree;
    }
}
