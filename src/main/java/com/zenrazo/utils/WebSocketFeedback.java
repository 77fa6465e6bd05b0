package com.zenrazo.utils;

/**
 * Receiver of the server's websocket messages
 */
public interface WebSocketFeedback {

    /**
     * Called for each message the server sends
     * @param message Message text
     */
    void OnMessage(String message);
}
