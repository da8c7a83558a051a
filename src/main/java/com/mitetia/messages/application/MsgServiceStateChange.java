/*
 * Signal announcing that the host service moved from one state to another. It records both the
 * previous and the new state, and whether the change happened during the first login. All three
 * values are set once in the constructor and only read back through getters.
 */
package com.mitetia.messages.application;

import com.mitetia.api.T4HostService;
import com.mitetia.messages.MsgApplicationSignal;

public class MsgServiceStateChange extends MsgApplicationSignal {
    private T4HostService.ServiceState mPrevState;
    private T4HostService.ServiceState mNewState;
    private boolean mFirstLogin;

    public MsgServiceStateChange(
            T4HostService.ServiceState prevState,
            T4HostService.ServiceState newState,
            boolean firstLogin) {
        super(SignalType.ServiceStateChange);

        this.mPrevState = prevState;
        this.mNewState = newState;
        this.mFirstLogin = firstLogin;
    }

    public com.mitetia.api.T4HostService.ServiceState getPrevState() { return this.mPrevState; }
    public com.mitetia.api.T4HostService.ServiceState getNewState() { return this.mNewState; }
    public boolean getIsFirstLogin() { return this.mFirstLogin; }
}
