package com.mitetia.connection;

import com.mitetia.messages.Message;

/**
 * Receives the messages published by the host service.
 */
public interface IMessageHandler {
    void onMessage(Message msg);
}
