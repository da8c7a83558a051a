/*
 * Views one fill of an order: the fill's time, price, volume and sequence come from the message's
 * trade record, while the side, market and order IDs come from the owning Order.
 */
package com.mitetia.api.accounts;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.MsgOrderUpdateD;

public class Trade {
  private Order mOrder;
  private MsgOrderUpdateD.Trade mTrade;

  public Trade(Order order, MsgOrderUpdateD.Trade trade) {
    mOrder = order;
    mTrade = trade;
  }

  public MsgOrderUpdateD.Trade getDetails() { return mTrade;  }
  public Order getOrder() { return mOrder;  }
  public String getMarketID() { return mOrder.getMarketID();  }

  public NDateTime getTime() { return mTrade.Time;  }

  /**
   * Returns the start of the fill's minute by zeroing the seconds, so 14:37:52 becomes 14:37:00.
   * Fills in the same minute share one bucket.
   */
  public NDateTime getTimeBucket() {
    NDateTime time = getTime();
    return new NDateTime(time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), 0);
  }

  public BuySell getSide() { return mOrder.getSide(); }
  public Price getPrice() { return mTrade.Price; }
  public int getVolume() { return mTrade.Volume; }
  public String getOrderID() { return mOrder.getUniqueID(); }
  public long getUniqueOrderID() { return mOrder.UniqueOrderID; }

  public int getTradeSeq() { return mTrade.SequenceOrder; }
}
