package com.mitetia.api;

import com.mitetia.messages.MsgNotification;

// A default implementation of the service handler interface.
public abstract class T4HostServiceHandler implements T4HostService.IHostServiceHandler {

    /**
     * Empty defaults, so subclasses override only the callbacks they need.
     */
    @Override
    public void onServiceStateChanged(T4HostService.ServiceState state) {
    }

    @Override
    public void onNotification(MsgNotification notification) {
    }


}
