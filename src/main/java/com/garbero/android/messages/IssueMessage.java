/*
 * Models an issue message in the ISSUE group. Its constructor rejects any type that
 * Common.contains does not find in Protocol.MC.TYPES. It holds at most one attachment file per
 * attachment type, and callers read the attachments only through a read-only view.
 */
package com.garbero.android.messages;

import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IssueMessage extends Message {

    @Override
    public String getGroup() {
        return "ISSUE";
    }

    private Map<String, File> attachments;

    public void addAttachment(String attachmentType, File attachment) {
        // Adding a second file under a type already present throws, and the first file stays in
        // the map.
        if (attachments.containsKey(attachmentType)) {
            throw new IllegalArgumentException("Attachment of this type already exists");
        }
        attachments.put(attachmentType, attachment);
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    public Map<String, File> getAttachments() {
        return Collections.unmodifiableMap(attachments);
    }

    public IssueMessage(String type) {
        super(type);
        if (!Common.contains(Protocol.MC.TYPES, type)) {
            throw new IllegalArgumentException("Invalid issue type");
        }

        attachments = new HashMap<String, File>();
    }
}
