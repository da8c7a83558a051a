/*
 * Generates an API validation XML file and then prints the enum names collected while building it.
 * Every message class is registered with one ValidationBuilder first, createValidationFile writes
 * the file once after the last addMessage call, and only then is the enum list read back from the
 * same builder and printed. A new message type must therefore be added before the
 * createValidationFile call to be covered. The output name is a relative path, so the file lands
 * in the working directory of the process.
 */
package com.mitetia.apivalidation;

import com.mitetia.messages.MessageArray;
import com.mitetia.messages.MsgAccountCurrency;
import com.mitetia.messages.MsgAccountDayChange;
import com.mitetia.messages.MsgAccountDetails;
import com.mitetia.messages.MsgAccountDetails2;
import com.mitetia.messages.MsgAccountNotify;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.messages.MsgAccountSnapshot;
import com.mitetia.messages.MsgAccountSubscribe;
import com.mitetia.messages.MsgAccountUpdate2;
import com.mitetia.messages.MsgChangePassword;
import com.mitetia.messages.MsgChangePasswordResponse;
import com.mitetia.messages.MsgChartContractData;
import com.mitetia.messages.MsgChartContractDataRequest;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.messages.MsgChartDataBatchRequest;
import com.mitetia.messages.MsgCompressed;
import com.mitetia.messages.MsgConnectionSettings;
import com.mitetia.messages.MsgContractDetails2;
import com.mitetia.messages.MsgContractDetailsMulti;
import com.mitetia.messages.MsgContractRequest;
import com.mitetia.messages.MsgDisconnecting;
import com.mitetia.messages.MsgHeartbeat;
import com.mitetia.messages.MsgHeartbeatResponse;
import com.mitetia.messages.MsgLogin;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgMarketDepthD;
import com.mitetia.messages.MsgMarketDepthSubscribe;
import com.mitetia.messages.MsgMarketDepthSubscribeReject;
import com.mitetia.messages.MsgMarketDepthTradeD;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.messages.MsgMarketDetailsMulti;
import com.mitetia.messages.MsgMarketFilterRequest;
import com.mitetia.messages.MsgMarketHighLowD;
import com.mitetia.messages.MsgMarketIdent;
import com.mitetia.messages.MsgMarketPriceLimitsD;
import com.mitetia.messages.MsgMarketSettlementD;
import com.mitetia.messages.MsgMarketSnapshotD;
import com.mitetia.messages.MsgMarketTradeHistoryD;
import com.mitetia.messages.MsgMarketTradeVolumeD;
import com.mitetia.messages.MsgNotification;
import com.mitetia.messages.MsgOrderHistory2;
import com.mitetia.messages.MsgOrderHistoryItem2;
import com.mitetia.messages.MsgOrderHistoryRequest;
import com.mitetia.messages.MsgOrderPerformance3;
import com.mitetia.messages.MsgOrderPull2;
import com.mitetia.messages.MsgOrderRevision2;
import com.mitetia.messages.MsgOrderSubmission2;
import com.mitetia.messages.MsgOrderUpdateBaseD;
import com.mitetia.messages.MsgOrderUpdateD;
import com.mitetia.messages.MsgOrderUpdateFailedD;
import com.mitetia.messages.MsgOrderUpdateMultiD;
import com.mitetia.messages.MsgOrderUpdateStatusD;
import com.mitetia.messages.MsgOrderUpdateTradeD;
import com.mitetia.messages.MsgOrderUpdateTradeLegD;
import com.mitetia.messages.MsgRawData;
import com.mitetia.messages.MsgUserSettings;

/**
 * Command-line entry point only; it holds no state of its own and all work happens inside main.
 */
public class Validator
{
    /**
     * Runs as a one-shot console tool: it builds the file, reports the enums and ends. Nothing
     * here catches an exception from the builder, so a failure while registering or writing leaves
     * main and ends the run before the enum list is printed.
     */
    public static void main(String[] args)
    {
        if(args.length > 0)
            for(String arg : args)
            {
                if(arg.equals("-e"))
                    continue;
                if(arg.equals("-enums"))
                    continue;
            }

        // This progress line is printed before any class is registered, so an error raised by the
        // builder appears after it in the console.
        System.out.println("Creating API validation file...");
        // One builder instance collects every message class; the enum list printed below is read
        // back from this same instance.
        ValidationBuilder bldr = new ValidationBuilder();
        // Each call passes a Class object rather than an instance, so message types are registered
        // by type. The list is kept roughly alphabetical, which shows where a new type belongs.
        bldr.addMessage(MessageArray.class);
        bldr.addMessage(MsgAccountCurrency.class);
        bldr.addMessage(MsgAccountDayChange.class);
        bldr.addMessage(MsgAccountDetails.class);
        bldr.addMessage(MsgAccountDetails2.class);
        bldr.addMessage(MsgAccountNotify.class);
        bldr.addMessage(MsgAccountPosition2.class);
        bldr.addMessage(MsgAccountSnapshot.class);
        bldr.addMessage(MsgAccountSubscribe.class);
        bldr.addMessage(MsgAccountSubscribe.class);
        bldr.addMessage(MsgAccountUpdate2.class);
        bldr.addMessage(MsgChangePassword.class);
        bldr.addMessage(MsgChangePasswordResponse.class);
        bldr.addMessage(MsgChartContractData.class);
        bldr.addMessage(MsgChartContractDataRequest.class);
        bldr.addMessage(MsgChartDataBatch.class);
        bldr.addMessage(MsgChartDataBatchRequest.class);
        bldr.addMessage(MsgCompressed.class);
        bldr.addMessage(MsgConnectionSettings.class);
        bldr.addMessage(MsgConnectionSettings.class);
        bldr.addMessage(MsgContractDetails2.class);
        bldr.addMessage(MsgContractDetailsMulti.class);
        bldr.addMessage(MsgContractRequest.class);
        bldr.addMessage(MsgDisconnecting.class);
        bldr.addMessage(MsgHeartbeat.class);
        bldr.addMessage(MsgHeartbeatResponse.class);
        bldr.addMessage(MsgLogin.class);
        bldr.addMessage(MsgLoginResponse2.class);
        bldr.addMessage(MsgMarketDepthD.class);
        bldr.addMessage(MsgMarketDepthSubscribe.class);
        bldr.addMessage(MsgMarketDepthSubscribeReject.class);
        bldr.addMessage(MsgMarketDepthTradeD.class);
        bldr.addMessage(MsgMarketDetails.class);
        bldr.addMessage(MsgMarketDetailsMulti.class);
        bldr.addMessage(MsgMarketFilterRequest.class);
        bldr.addMessage(MsgMarketHighLowD.class);
        bldr.addMessage(MsgMarketIdent.class);
        bldr.addMessage(MsgMarketPriceLimitsD.class);
        bldr.addMessage(MsgMarketSettlementD.class);
        bldr.addMessage(MsgMarketSnapshotD.class);
        bldr.addMessage(MsgMarketTradeHistoryD.class);
        bldr.addMessage(MsgMarketTradeVolumeD.class);
        bldr.addMessage(MsgNotification.class);
        bldr.addMessage(MsgOrderHistory2.class);
        bldr.addMessage(MsgOrderHistoryItem2.class);
        bldr.addMessage(MsgOrderHistoryRequest.class);
        bldr.addMessage(MsgOrderPerformance3.class);
        bldr.addMessage(MsgOrderPull2.class);
        bldr.addMessage(MsgOrderRevision2.class);
        bldr.addMessage(MsgOrderSubmission2.class);
        bldr.addMessage(MsgOrderUpdateD.class);
        bldr.addMessage(MsgOrderUpdateBaseD.class);
        bldr.addMessage(MsgOrderUpdateFailedD.class);
        bldr.addMessage(MsgOrderUpdateMultiD.class);
        bldr.addMessage(MsgOrderUpdateStatusD.class);
        bldr.addMessage(MsgOrderUpdateTradeD.class);
        bldr.addMessage(MsgOrderUpdateTradeLegD.class);
        bldr.addMessage(MsgRawData.class);
        bldr.addMessage(MsgUserSettings.class);
        // Writes everything registered above to the named file. The same literal name is repeated
        // in the final confirmation message, so both must change together.
        bldr.createValidationFile("api_validation.xml");

        System.out.println("");
        System.out.println("Enums:");
        System.out.println("------");
        // Prints each entry from getEnumList on its own line, in the order the builder returns
        // them.
        for(String enm : bldr.getEnumList())
            System.out.println(enm);
        // Legend for entries in the list above that carry an asterisk.
        System.out.println("(* = API safe enum implmentation");

        System.out.println("");
        // The escaped quotes make the console show the file name inside double quotes.
        System.out.println("API validation file written to \""+"api_validation.xml"+"\"");
    }

}
