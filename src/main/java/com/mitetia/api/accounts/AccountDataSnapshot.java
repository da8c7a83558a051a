/*
 * Holds an account's latest details message and latest account update 2 message, built by copying
 * both from a previous snapshot and then applying newer messages on top. Each snapshot keeps the
 * messages of the one before it, so a caller feeding snapshots in order always sees the newest of
 * each kind. Messages of any other type are logged and dropped.
 */
package com.mitetia.api.accounts;

import com.mitetia.Log;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgAccountDetails;
import com.mitetia.messages.MsgAccountUpdate2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Account details message and account update 2 message are the base for everything else to update
 */
public class AccountDataSnapshot
{
    private final static String TAG = "AccountDataSnapshot";

    public final com.mitetia.api.accounts.Account Account;
    public MsgAccountDetails msgAccountDetails;
    public MsgAccountUpdate2 msgAccountUpdate2;

    /**
     * Shared starting snapshot with no account and both messages null, usable as the first
     * "previous".
     */
    public final static AccountDataSnapshot Empty = new AccountDataSnapshot();

    private AccountDataSnapshot()
    {
        Account = null;
    }

    /**
     * An empty message list makes this a plain copy of the previous snapshot's two messages.
     */
    AccountDataSnapshot(com.mitetia.api.accounts.Account account, AccountDataSnapshot previous) {
        this(account, previous, new ArrayList<Message>());
    }

    AccountDataSnapshot(com.mitetia.api.accounts.Account account, AccountDataSnapshot previous, Message msg)
    {
        this(account, previous, Collections.singletonList(msg));
    }

    /**
     * A null previous starts both messages at null. Messages apply in list order, so if the list
     * holds two update messages, the second one is kept.
     */
    AccountDataSnapshot(com.mitetia.api.accounts.Account account, AccountDataSnapshot previous, List<Message> messages)
    {
        Account = account;
        if (previous != null) {
            msgAccountDetails = previous.msgAccountDetails;
            msgAccountUpdate2 = previous.msgAccountUpdate2;
        }
        for (final Message msg : messages)
        {
            switch (msg.getMessageType())
            {
                case AccountDetails:
                // Both detail message types are cast to MsgAccountDetails and stored in the same
                // field.
                case AccountDetails2:
                    msgAccountDetails = (MsgAccountDetails) msg;
                    break;
                case AccountUpdate2:
                    msgAccountUpdate2 = (MsgAccountUpdate2) msg;
                    if(account.isComplete()){

                        if(account.getUPLEnabled()){
                        }
                    }
                    break;
                default:
                    // Unknown types are only logged; the loop carries on with the remaining
                    // messages.
                    Log.e(TAG, "Unknown message type: " + msg.getMessageType());
                    break;
            }
        }
    }
}
