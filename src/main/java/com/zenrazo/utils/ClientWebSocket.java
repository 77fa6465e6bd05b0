/*
 * WebSocket client that sends one fixed message as soon as the connection opens. It passes each
 * text message it receives to an optional WebSocketFeedback. Close and error events are only
 * logged. The message is set at construction, so every open of an instance sends the same text.
 */
package com.zenrazo.utils;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket implementation
 */
public class ClientWebSocket extends WebSocketClient {

    private WebSocketFeedback mServerFeedback = null;
    private String mMessage = "";

    public ClientWebSocket(Draft draft, URI serverURI, WebSocketFeedback serverFeedback, String message) {
        super(serverURI, draft);
        mServerFeedback = serverFeedback;
        mMessage = message;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        // Sending is only possible after the handshake completes, which is why the message waits
        // for onOpen.
        send(mMessage);
        Log.w("WebSocket", "connected");
    }

    @Override
    public void onMessage(String message) {
        if (mServerFeedback != null) {
            mServerFeedback.OnMessage(message);
        }

        Log.w("WebSocket message", message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.w("WebSocket", "closed");
    }

    @Override
    public void onError(Exception ex) {
        // String.valueOf turns a null exception message into the text "null".
        Log.e("Error with websocket server", String.valueOf(ex.getMessage()));
    }
}
