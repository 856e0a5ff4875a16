/*
 * HttpMessage subtype built from an origin and session id, both passed unchanged to HttpMessage.
 */
package com.corundumstudio.socketio.messages;

import java.util.UUID;

public class XHRPostMessage extends HttpMessage {

    public XHRPostMessage(String origin, UUID sessionId) {
        super(origin, sessionId);
    }

}
