package com.garbero.android.session;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Invoked in private context of a {@link Session},
 * used for sending separate packets to the server
 * and handling their respective responses.
 * </p>
 *
 */
public class PacketSender {
    private static final String TAG = PacketSender.class.getSimpleName();

    private File packet;
    private Session session;

    /**
     * <p>
     * Constructs a new instance bound to a particular session.
     * </p>
     * 
     * @param session
     *            Session object that will be serviced by this PacketSender.
     */
    public PacketSender(final Session session) {
        if (session == null) {
            throw new IllegalArgumentException("Session object must not be null");
        }

        this.session = session;
    }

    /**
     * <p>
     * Assuming that the provided packet file is ready to be sent
     * (the {@link Session} module handles the timing),
     * this method conducts the whole HTTP communication with
     * the server related to packet delivery.
     * </p>
     * 
     * <p>
     * Depending on results the server will return,
     * the packet file is removed and its messages
     * are considered to be sent.
     * </p>
     * 
     * @param packet
     *            Non-null file object pointing to the packet:
     *            the file containing messages that are queued
     *            up for sending to Garbero server.
     * @return True when packet sending succeeded and it's time
     *         to send another one, <b>false</b> when sending
     *         could not be finished successfully.
     */
    public boolean sendPacket(final File packet) {
        if (packet == null) {
            throw new IllegalArgumentException("Packet cannot be null.");
        }

        this.packet = packet;

        if (!packet.exists()) {
            // apparently someone has got rid of the packet,
            // probably the cleaner
            LibLog.w(TAG, "Skipping upload of packet " + packet.getName() + " - does not exist");
            // Returns true so the caller moves on to the next packet instead of retrying a file
            // that is gone.
            return true;
        }

        String packetRequest = buildPacketRequest();
        JSONObject packetResponse = null;
        // If the request is null, the packet was empty and already deleted by formatMessagesArray,
        // which counts as success.
        boolean success = true; // expect the best

        if (packetRequest != null) {
            packetResponse = sendPacketRequest(packetRequest);
            success = processPacketResponse(packetResponse);
            if(!success){
            	// Any false result switches the session offline, including BAD_SESSION and failed
            	// attachment uploads.
            	session.switchToOfflineMode();
            }
        }

        return success;
    }

    /**
     * <p>
     * Creates a {@linkplain Tree JSON tree} representing the packet
     * request to the server (next packet from the device queue)
     * and transforms it to a minified JSON string.
     * </p>
     * 
     * @return If success, a non-empty minified JSON string representing
     *         the packet request. The request will contain the session key
     *         as well as an array of messages queued in the associated
     *         packet file.
     *         
     *         If the packet file is empty,
     *         this method will return <tt>null</tt>.
     */
    private String buildPacketRequest() {
        String messages = formatMessagesArray();
        return messages == null ? null : formatRequestJson(messages);
    }

    /**
     * <p>
     * Assuming that a properly formatted JSON request
     * has been obtained, it sends it to the Garbero server.
     * </p>
     * 
     * @param request
     *            Non-null, non-empty valid JSON request.
     *            
     * @return A {@link JSONObject} decoded from a raw server
     *         response on success, <tt>null</tt> when
     *         the I/O operation fails.
     */
    private JSONObject sendPacketRequest(final String request) {
        JSONObject object = null;
        try {
            object = Network.sendRequest("device/messages", request);
        } catch (IOException ex) {
            // no response, handled as a failure by the caller
        }
        return object;
    }

    /**
     * <p>
     * Read the current packet file
     * and format it to a valid JSON array.
     * </p>
     * 
     * <p>
     * This method removes the last trailing comma (if present)
     * and puts the whole contents inside [].
     * </p>
     * 
     * <p>
     * If the packet file happens to be empty,
     * this method will delete it and return <tt>null</tt>.
     * </p>
     * 
     * @return A valid, non-empty JSON array String if success,
     *         <tt>null</tt> if the packet file is empty.
     */
    private String formatMessagesArray() {
        String messages = Files.readFile(packet);

        // Content shorter than two characters is treated as empty. The file is deleted so it is
        // not picked up again.
        if (messages.length() < 2) {
            if (!packet.delete()) {
                LibLog.e(TAG, "Failed to delete empty packet " + packet.getName());
            }

            return null;
        }

        // delete the last comma
        int lastCommaIndex = messages.lastIndexOf(',');
        // The file holds comma-terminated messages. For example, {"a":1},{"b":2}, becomes
        // [{"a":1},{"b":2}].
        if (lastCommaIndex > 0) {
            messages = messages.substring(0, lastCommaIndex);
        }

        // surround with brackets
        return "[" + messages + "]";
    }

    /**
     * <p>
     * Creates a JSON dictionary with the session key of
     * the communicating Session object and a value of
     * #MESSAGES# key, which is later replaced with
     * the contents of outbound packet file.
     * </p>
     * 
     * @param messages
     *            Non-empty message array that should be sent
     *            to the server as associated with the active Session.
     *            
     * @return A minified JSON string with the session key
     *         and the messages to be sent.
     */
    private String formatRequestJson(final String messages) {
        Tree req = new Tree();
        req.setValue("session_key", session.getSessionKey());
        req.setValue("messages", "#MESSAGES#");
        // The placeholder is swapped in after serialization so the messages array is embedded as
        // raw JSON rather than an escaped string. The surrounding quotes are replaced too:
        // "messages":"#MESSAGES#" becomes "messages":[...].
        return req.toMinifiedJSON().replace("\"#MESSAGES#\"", messages);
    }

    /**
     * <p>
     * Reads the value of the "status" field of the server
     * response and performs actions accordingly.
     * </p>
     * 
     * @param packetResponse
     *            Dictionary representing the server packet response,
     *            or <tt>null</tt> if no valid response was received.
     *            
     * @return <tt>true</tt> if there are more packets in the queue
     *         and they can be sent, <tt>false</tt> if it is better
     *         to wait before sending more packets (either they may not exist
     *         or an error has occured as per the server response).
     */
    private boolean processPacketResponse(final JSONObject packetResponse) {
        boolean result = false;

        // A null response (I/O failure) returns false, and the packet file is left in place for a
        // later attempt.
        if (packetResponse == null) {
            LibLog.w(TAG, "Invalid response from the server while sending packet " + packet.getName());
        } else {
            String status = retrievePacketResponseStatus(packetResponse);

            if (status.equals("OK")) { // we's good
                result = processSuccessfulPacketResponse(packetResponse);
            } else if (status.equals("BAD_SESSION")) {
                result = processBadSessionPacketResponse(packetResponse);
            } else if (status.equals("INTERNAL_ERROR")) {
                LibLog.w(TAG, "Internal server error occurred while trying to send packet " + packet.getName());
            } else {
                LibLog.e(TAG, "Unexpected status response from the server: " + status);
            }
        }

        return result;
    }

    /**
     * <p>
     * Retrieves the status field from a provided server response
     * or assigns "INTERNAL_ERROR" default value if no such field is found.
     * </p>
     * 
     * @param response
     *            Non-null server response. May be empty, though.
     *            
     * @return Whatever status the server has responded with
     *         or "INTERNAL_ERROR" if none was found.
     */
    private String retrievePacketResponseStatus(final JSONObject response) {
        String status = "INTERNAL_ERROR";

        try {
            // A missing "status" field makes getString throw, which leaves the "INTERNAL_ERROR"
            // default and so a false result.
            status = response.getString("status");
        } catch (JSONException e) {
            // server responded rubbish... nevermind
        }

        return status;
    }

    /**
     * <p>
     * Handle a successful packet response from server
     * (i.e. a response that provides send confirmation
     * for packet messages).
     * </p>
     * 
     * <p>
     * This method first removes the current packet file,
     * then it tries to send any attachment determined
     * by the server response.
     * </p>
     * 
     * @param packetResponse
     *            Non-null and non-empty response highlighting
     *            the handled packet as successfully sent.
     */
    private boolean processSuccessfulPacketResponse(final JSONObject packetResponse) {
        // messages sent successfully, remove cached version
        if (!packet.delete()) {
            // The packet is deleted before attachments are uploaded. A later upload failure
            // therefore does not resend these messages, but it does stop further sending.
            LibLog.e(TAG, "Failed to delete packet " + packet.getName());
        }

        // Attempt to send attachments if there are any
        try {
            // A missing "upload_urls" throws JSONException, which is caught, so the response still
            // counts as success.
            JSONObject uploadUrls = packetResponse.getJSONObject("upload_urls");

            if (uploadUrls.length() > 0) {
                return sendAttachments(uploadUrls);
            }
        } catch (JSONException e) {
        }

        return true;
    }

    /**
     * <p>
     * Handle a server response indicating that a {@link Session}
     * packet has not been resolved properly.
     * </p>
     * 
     * <p>
     * The packet file stays unchanged and an inactive session
     * is discarded.
     * </p>
     * 
     * @param packetResponse
     *            Non-null and non-empty server response to be processed.
     *             
     * @return <b>false</b> - the session cannot send packets
     *         anymore.
     */
    private boolean processBadSessionPacketResponse(final JSONObject packetResponse) {
        LibLog.w(TAG, "BAD_SESSION received - removing session " + session.getSessionKey());

        // Only an inactive session is discarded; an active one is kept, and the packet file is
        // untouched either way.
        if (!session.isActive()) {
            session.discard();
        }

        return false;
    }

    /**
     * <p>
     * Sends all attachments found in the provided server response.
     * </p>
     * 
     * <p>
     * For every message ID in the "upload_urls" dictionary,
     * the attachments of that message are uploaded
     * to the associated URL.
     * </p>
     * 
     * @param uploadUrls
     *            A valid JSON dictionary that maps message IDs
     *            to their respective attachment upload URLs.
     *
     * @return <b>true</b> if all attachments have been successfully
     *         pushed to the server, <b>false</b> if any error
     *         occurs while uploading. Returned <b>false</b> stops
     *         packet sending to the server.
     */
    private boolean sendAttachments(JSONObject uploadUrls) {
        try {
            Iterator<?> it = uploadUrls.keys();
            while (it.hasNext()) {
                String messageId = it.next().toString();
                // Stops at the first message whose upload fails. Attachments of messages already
                // handled have been deleted, and the order of keys from a JSONObject is not
                // defined.
                if (!sendMessageAttachments(uploadUrls, messageId)) {
                    return false;
                }
                LibLog.d(TAG, "Uploaded attachments for message " + messageId);
            }
            return true;
        } catch (JSONException e) {
            LibLog.e(TAG, "Error while parsing upload_urls section of server response");
            return false;
        }
    }

    private boolean sendMessageAttachments(JSONObject uploadUrls, String messageId) throws JSONException {
        String uploadUrl = uploadUrls.getString(messageId);
        Map<String, File> attachments = obtainMessageAttachments(messageId);

        // no stored attachments for this message, nothing to upload
        if (attachments == null) {
            return true;
        }

        LibLog.d(TAG, "Uploading " + attachments.size() + " attachments(s)");
        boolean success = Network.uploadFiles(uploadUrl, attachments);

        if (!success) {
            LibLog.e(TAG, "Error while uploading attachments");
            return false;
        }

        // Local attachment files are removed only after a successful upload, so failed ones remain
        // for a retry.
        deleteMessageAttachments(attachments);

        return true;
    }

    private Map<String, File> obtainMessageAttachments(String messageId) {
        Map<String, File> attachments;
        // The storage lookup is serialized on this PacketSender instance.
        synchronized(this) {
            attachments = session.getStorage().getAttachments(messageId);
        }
        // An empty map is turned into null, which sendMessageAttachments treats as nothing to
        // upload.
        return attachments.isEmpty() ? null : attachments;
    }

    private void deleteMessageAttachments(Map<String, File> attachments) {
        for (File attachment : attachments.values()) {
            if (!attachment.delete()) {
                LibLog.w(TAG, "Failed to delete attachment " + attachment.getName());
            }
        }
    }

}
