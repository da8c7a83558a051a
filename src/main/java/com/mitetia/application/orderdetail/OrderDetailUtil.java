/*
 * Builds the label/value rows of an order detail view. Nearly all values come from the order's
 * last update. The account supplies only its display name, and the MarketPriceFormatter supplies
 * both the market and all price text. Dates and times use two shared static formatters. Each call
 * returns a new list whose order is the display order.
 */
package com.mitetia.application.orderdetail;

import com.mitetia.api.Market;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.Order;
import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.MsgOrderUpdateD;
import com.mitetia.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailUtil {

    /**
     * Shared formatters: dates as month/day/year, times to milliseconds with AM/PM.
     */
    private static SimpleDateFormat mDateFormatter = NDateTime.createDateFormat("M/d/yyyy");
    /**
     * Output looks like "9:30:00.250 AM"; used for both the local time and the exchange time rows.
     */
    private static SimpleDateFormat mTimeFormatter = NDateTime.createDateFormat("h:mm:ss.SSS a");

    /**
     * Only static helpers; no instances are created.
     */
    private OrderDetailUtil(){}


    /**
     * pricefmt must be non-null because it is read for the market before any row is built; account
     * is read only for its display name.
     */
    public static List<Pair<String,String>> createOrderDetailList(Account account, Order order, MarketPriceFormatter pricefmt){
        // A new list per call, so the caller may keep or change it without affecting later calls.
        List<Pair<String,String>> oddetails = new ArrayList<>();

        MsgOrderUpdateD update = order.getLastUpdate();

        // The market comes from the formatter, not the order, so the "Market" row names whatever
        // market the formatter is bound to.
        Market market = pricefmt.getMarket();

        oddetails.clear();

        // Date and Time both come from update.Time with different formatters; these time fields
        // are dereferenced without checks, so a null one throws NullPointerException.
        oddetails.add(new Pair<>("Date", update.Time.toString(mDateFormatter)));
        oddetails.add(new Pair<>("Time", update.Time.toString(mTimeFormatter)));
        oddetails.add(new Pair<>("Exchange Time", update.ExchangeTime.toString(mTimeFormatter)));
        oddetails.add(new Pair<>("Trade Date", update.TradeDate.toString(mDateFormatter)));
        oddetails.add(new Pair<>("Market", market.getDescription()));
        oddetails.add(new Pair<>("Buy/Sell", update.BuySell_2.getDescription()));
        // Same fill-over-current form as the order book volume, for example "3/10".
        oddetails.add(new Pair<>("Volume", update.TotalFillVolume + "/" + update.CurrentVolume));
        // Uses the same formatter as the price rows below, so prices match between the order type
        // text and those rows.
        oddetails.add(new Pair<>("Order Type", Order.getOrderTypeDisplay(update, pricefmt)));
        oddetails.add(new Pair<>("Status", Order.getOrderStatusSummary(order)));
        oddetails.add(new Pair<>("Current Volume", Integer.toString(update.CurrentVolume)));
        oddetails.add(new Pair<>("New Volume", Integer.toString(update.NewVolume)));
        // Limit and stop prices go straight to pricefmt with no null check, unlike the trail price
        // row.
        oddetails.add(new Pair<>("Current Limit Price", pricefmt.formatPrice(update.CurrentLimitPrice)));
        oddetails.add(new Pair<>("New Limit Price", pricefmt.formatPrice(update.NewLimitPrice)));
        oddetails.add(new Pair<>("Current Stop Price", pricefmt.formatPrice(update.CurrentStopPrice)));
        oddetails.add(new Pair<>("New Stop Price", pricefmt.formatPrice(update.NewStopPrice)));
        oddetails.add(new Pair<>("Current Max Show", Integer.toString(update.CurrentMaxShow)));
        oddetails.add(new Pair<>("New Max Show", Integer.toString(update.NewMaxShow)));
        // Only the trail price is null-checked here; a null trail price becomes an empty value
        // instead of reaching the formatter.
        oddetails.add(new Pair<>("Trail Price", order.getTrailPrice() != null ? pricefmt.formatPrice(order.getTrailPrice()) : ""));
        // Some enum-valued fields render with getDescription and others with toString; switching
        // one changes its displayed text.
        oddetails.add(new Pair<>("Price Type", update.PriceType_2.getDescription()));
        oddetails.add(new Pair<>("Time Type", update.TimeType_2.getDescription()));
        oddetails.add(new Pair<>("Pending", update.PendingResponse.toString()));
        oddetails.add(new Pair<>("Change", update.Change.getDescription()));
        // Plain string fields are added unchanged.
        oddetails.add(new Pair<>("Exchange Order ID", update.ExchangeOrderID));
        oddetails.add(new Pair<>("Executing Login ID", update.ExecutingLoginID));
        oddetails.add(new Pair<>("Account Name", account.getDisplayName()));
        oddetails.add(new Pair<>("Account", update.AccountNumber));
        oddetails.add(new Pair<>("CTI", update.CTI_2.getDescription()));
        oddetails.add(new Pair<>("Origin", update.Origin_2.getDescription()));
        oddetails.add(new Pair<>("Account Code", update.AccountCode_2.getDescription()));
        oddetails.add(new Pair<>("Billing Fee", update.BillingFee_2.toString()));
        oddetails.add(new Pair<>("Member Allocation", update.MemberAllocation));
        oddetails.add(new Pair<>("Trader Allocation", update.TraderAllocation));
        oddetails.add(new Pair<>("Omnibus Account", update.OmnibusAccount));
        oddetails.add(new Pair<>("Customer Reference", update.CustomerReference));
        oddetails.add(new Pair<>("Open/Close", update.OpenClose_2.toString()));
        oddetails.add(new Pair<>("User Name", update.UserName));
        oddetails.add(new Pair<>("User Address", update.UserAddress));
        oddetails.add(new Pair<>("Exchange Login ID", update.ExchangeLoginID));
        oddetails.add(new Pair<>("Exchange Location", update.ExchangeLocation));
        oddetails.add(new Pair<>("Primary User", update.PrimaryUser.toString()));
        oddetails.add(new Pair<>("Master Type", update.MasterType_2.toString()));
        oddetails.add(new Pair<>("Routing User", update.RoutingUserName));
        oddetails.add(new Pair<>("App Name", update.AppName));
        oddetails.add(new Pair<>("App Type", update.AppType.toString()));
        oddetails.add(new Pair<>("First Exchange Tag", update.FirstExchangeTag));
        oddetails.add(new Pair<>("Last Exchange Tag", update.LastExchangeTag));
        oddetails.add(new Pair<>("Tag", update.Tag));
        oddetails.add(new Pair<>("TagClOrdId", update.TagClOrdID));
        oddetails.add(new Pair<>("TagRelationId", update.TagRelationID));
        oddetails.add(new Pair<>("User Svr", update.UserSvr));
        oddetails.add(new Pair<>("Account Svr", update.AccountSvr));
        oddetails.add(new Pair<>("Exchange Svr", update.ExchangeSvr));
        oddetails.add(new Pair<>("OrderLink", update.OrderLink_2.getDescription()));
        oddetails.add(new Pair<>("Orders Linked", update.OrdersLinked));
        oddetails.add(new Pair<>("Activiation Type", update.ActivationType_2.toString()));
        oddetails.add(new Pair<>("Activiation Details", update.ActivationDetails));
        oddetails.add(new Pair<>("Working Volume", Integer.toString(update.WorkingVolume)));
        oddetails.add(new Pair<>("Total Fill Volume", Integer.toString(update.TotalFillVolume)));
        oddetails.add(new Pair<>("SMPID", update.SMPID));
        oddetails.add(new Pair<>("ATS Regulatory ID", update.ATSRegulatoryID));
        oddetails.add(new Pair<>("Authorized Trader ID", update.AuthorizedTraderID));
        // Last row; rows appear in the order they are added, so inserting a new row elsewhere
        // shifts the rows after it.
        oddetails.add(new Pair<>("Instruction Extra", update.InstructionExtra.toString()));

        return oddetails;
    }
}
