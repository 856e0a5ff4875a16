/*
 * Same origin and session id as XHRPostMessage, handed straight to it; only the type differs.
 */
package com.corundumstudio.socketio.messages;

import java.util.UUID;

public class XHROptionsMessage extends XHRPostMessage {

    public XHROptionsMessage(String origin, UUID sessionId) {
        super(origin, sessionId);
    }

}
