/*
 * Keeps a per-market view of feed data by folding a batch of messages onto the state carried over
 * from a previous view. Each constructor either reuses the previous view's message references or
 * starts from blank ones, then applies the messages in list order. Depth and depth-trade messages
 * derive a new last-trade record, and that record in turn rebuilds the trade history and per-price
 * volume lists; every other known message type just replaces its stored message. getChanges
 * compares two views, largely by object identity, to report which kinds of data differ. The
 * remaining accessors read the stored messages to give best prices, last trade, settlement, net
 * change and the bid, offer and trade values used for valuation, returning null or
 * PriceVolume.Empty when data is absent.
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.ImpliedPriceType;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgMarketDepthD;
import com.mitetia.messages.MsgMarketDepthTradeD;
import com.mitetia.messages.MsgMarketHighLowD;
import com.mitetia.messages.MsgMarketPriceLimitsD;
import com.mitetia.messages.MsgMarketSettlementD;
import com.mitetia.messages.MsgMarketTradeHistoryD;
import com.mitetia.messages.MsgMarketTradeVolumeD;
import com.mitetia.util.ValueCompare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Fields are assigned only in constructors, and unchanged messages are shared by reference with
 * the next snapshot. A changed reference therefore means the data was replaced, which is the rule
 * getChanges relies on.
 */
public final class MarketDataSnapshot {
  private static final String TAG = "MarketDataSnapshot";
  /**
   * Shared sentinel built by the private constructor from Market.Empty with blank messages.
   */
  public static final MarketDataSnapshot Empty = new MarketDataSnapshot();
  
  /**
   * Unlike the list-based constructor given a null previous, this one and the next also create a
   * blank depth message, so hasDepth returns true for them.
   */
  private MarketDataSnapshot() {
    this.market = Market.Empty;
    this.lastTrade = new LastTradeData();
    this.msgMarketDepth    = new MsgMarketDepthD();
    this.msgMarketSettlement   = new MsgMarketSettlementD();
    this.msgMarketHighLow      = new MsgMarketHighLowD();
    this.msgMarketPriceLimits  = new MsgMarketPriceLimitsD();
    this.msgMarketTradeVolume  = new MsgMarketTradeVolumeD();
    this.msgMarketTradeHistory = new MsgMarketTradeHistoryD();
  }
  
  public MarketDataSnapshot(Market market) {
    this.market = market;
    this.lastTrade = new LastTradeData();
    this.msgMarketDepth    = new MsgMarketDepthD();
    this.msgMarketSettlement   = new MsgMarketSettlementD();
    this.msgMarketHighLow      = new MsgMarketHighLowD();
    this.msgMarketPriceLimits  = new MsgMarketPriceLimitsD();
    this.msgMarketTradeVolume  = new MsgMarketTradeVolumeD();
    this.msgMarketTradeHistory = new MsgMarketTradeHistoryD();
  }
  
  /**
   * Delegates with a null previous, so every message type starts from a blank object except depth,
   * which stays null until a MarketDepthD message arrives.
   */
  public MarketDataSnapshot(Market market, List<Message> messages, boolean isReplay) {
    this(market, null, messages, isReplay);
  }
  
  /**
   * A null message becomes an empty list, so the result copies previous without applying anything.
   */
  public MarketDataSnapshot(Market market, MarketDataSnapshot previous, Message message, boolean isReplay) {
    this(market, previous, ListOf(message), isReplay);
  }

  public MarketDataSnapshot(Market market, MarketDataSnapshot previous, List<Message> messages, boolean isReplay) {
    this.market = market;
    // Copies references, not contents; both snapshots point at the same message objects until one
    // is replaced below.
    if (previous != null) {
      this.msgMarketDepth    = previous.msgMarketDepth;
      this.lastTrade         = previous.lastTrade;
      this.msgMarketSettlement   = previous.msgMarketSettlement;
      this.msgMarketHighLow      = previous.msgMarketHighLow;
      this.msgMarketPriceLimits  = previous.msgMarketPriceLimits;
      this.msgMarketTradeVolume  = previous.msgMarketTradeVolume;
      this.msgMarketTradeHistory = previous.msgMarketTradeHistory;
    } else {
      this.lastTrade = new LastTradeData();
      this.msgMarketSettlement   = new MsgMarketSettlementD();
      this.msgMarketHighLow      = new MsgMarketHighLowD();
      this.msgMarketPriceLimits  = new MsgMarketPriceLimitsD();
      this.msgMarketTradeHistory = new MsgMarketTradeHistoryD();
      this.msgMarketTradeVolume  = new MsgMarketTradeVolumeD();
    }
    
    // Messages apply in order, so a later message of the same type overwrites an earlier one in
    // the same batch.
    for (Message message : messages) {
      switch (message.getMessageType()) {
      case MarketDepthD:
        this.msgMarketDepth = (MsgMarketDepthD) message;
        // A depth message without a trade section only replaces the book. Otherwise the last-trade
        // record is rebuilt in one of three ways, and history and volume are rebuilt from it.
        if (this.msgMarketDepth.DepthTrade != null) {
          // With no traded volume yet, or in pre-open, the depth message's trade data is taken as
          // is (the else branch), even during replay.
          if (lastTrade.TotalTradedVolume != 0 && this.msgMarketDepth.DepthMode.Mode != MarketMode.PreOpen) {
            // During replay, a depth message never alters the last trade once volume exists; only
            // the book is replaced.
            if (!isReplay) {
              // Example: the record holds a total of 500 at 10:05 and a depth message reports a
              // total of 200 stamped 10:00. Both tests hold, so the record is rebuilt wholly from
              // the depth message instead of merged.
              if (this.msgMarketDepth.DepthTrade.TotalTradedVolume < lastTrade.TotalTradedVolume && this.msgMarketDepth.Time.compareTo(lastTrade.Time) < 0) { // Reset
                lastTrade = new LastTradeData(this.msgMarketDepth);
                this.msgMarketTradeHistory = updateTradeHistory(this.msgMarketTradeHistory, lastTrade);
                this.msgMarketTradeVolume = updateTradeVolume(this.msgMarketTradeVolume, lastTrade);
              } else if (this.msgMarketDepth.DepthMode.Mode != MarketMode.Undefined) {
                // The merging constructor takes new trade figures only when cumulative volume
                // rose; otherwise it just advances the time.
                lastTrade = new LastTradeData(lastTrade, this.msgMarketDepth);
                this.msgMarketTradeHistory = updateTradeHistory(this.msgMarketTradeHistory, lastTrade);
                this.msgMarketTradeVolume = updateTradeVolume(this.msgMarketTradeVolume, lastTrade);
              }
            }
          } else {
            lastTrade = new LastTradeData(this.msgMarketDepth);
            this.msgMarketTradeHistory = updateTradeHistory(this.msgMarketTradeHistory, lastTrade);
            this.msgMarketTradeVolume = updateTradeVolume(this.msgMarketTradeVolume, lastTrade);
          }
        }
        break;
      // A trade is applied only if its cumulative volume exceeds the record's. With a record total
      // of 1000, a message at 1000 is dropped as a repeat and one at 1005 is applied.
      case MarketDepthTradeD:
        final MsgMarketDepthTradeD marketTrade = (MsgMarketDepthTradeD) message;
        if (lastTrade.TotalTradedVolume < marketTrade.TotalTradedVolume) {
          lastTrade = new LastTradeData(lastTrade, marketTrade);
          this.msgMarketTradeHistory = updateTradeHistory(this.msgMarketTradeHistory, lastTrade);
          this.msgMarketTradeVolume = updateTradeVolume(this.msgMarketTradeVolume, lastTrade);
        }
        break;
      case MarketSettlementD:
        this.msgMarketSettlement = (MsgMarketSettlementD) message;
        break;
      case MarketHighLowD:
        this.msgMarketHighLow = (MsgMarketHighLowD) message;
        break;
      case MarketPriceLimitsD:
        this.msgMarketPriceLimits = (MsgMarketPriceLimitsD) message;
        break;
      // A full volume or history message replaces the list built from earlier trades; later trades
      // then accumulate onto the replacement.
      case MarketTradeVolumeD:
        this.msgMarketTradeVolume = (MsgMarketTradeVolumeD) message;
        break;
      case MarketTradeHistoryD:
        this.msgMarketTradeHistory = (MsgMarketTradeHistoryD) message;
        break;
      default:
        // Unknown types are logged and skipped; the snapshot is still built from the other
        // messages.
        Log.e(TAG, "Unknown message type: " + message.getMessageType());
        break;
      }
    }
  }

  public final Market market;
  
  /**
   * Judged only by the market ID, not by whether any message data is present.
   */
  public boolean isEmpty() {
    return market.getMarketID().isEmpty();
  }
  
  /**
   * Returns a new message instead of editing the old one, so getChanges sees a TradeHistory change
   * by identity. Entries run newest first, and consecutive trades at one price merge into the
   * front entry.
   */
  private static MsgMarketTradeHistoryD updateTradeHistory(MsgMarketTradeHistoryD tradeHistory, LastTradeData lastTrade) {
    // With no price there is nothing to record, and returning the same object means no
    // TradeHistory change is reported.
    if (lastTrade.LastTradePrice == null) return tradeHistory;
    
    final MsgMarketTradeHistoryD newHistory = new MsgMarketTradeHistoryD();
    newHistory.MarketID = tradeHistory.MarketID;
    newHistory.TradeDate = tradeHistory.TradeDate;
    newHistory.History.addAll(tradeHistory.History);
    
    final Price price = lastTrade.LastTradePrice;
    if (newHistory.History.size() > 0) {
      // Example: history [(10.5, 3)] and a trade at 10.5 for 2 gives [(10.5, 5)] with the newer
      // time. A following trade at 10.6 for 1 gives [(10.6, 1), (10.5, 5)].
      if (newHistory.History.get(0).Price.equals(price)) {
        newHistory.History.set(0, new MsgMarketTradeHistoryD.TradeHistory(price, newHistory.History.get(0).Volume + lastTrade.LastTradeVolume, lastTrade.Time));
      } else {
        // A new price is put at the front, and the oldest entries are trimmed so the list never
        // exceeds 100.
        newHistory.History.add(0, new MsgMarketTradeHistoryD.TradeHistory(price, lastTrade.LastTradeVolume, lastTrade.Time));
        while (newHistory.History.size() > 100) newHistory.History.remove(newHistory.History.size() - 1);
      }
    } else {
      // The first trade into an empty history simply becomes its only entry.
      newHistory.History.add(new MsgMarketTradeHistoryD.TradeHistory(price, lastTrade.LastTradeVolume, lastTrade.Time));
    }
    return newHistory;
  }
  
  /**
   * Builds a new per-price volume list in the old order, adding the trade's volume to the matching
   * price or appending a new price at the end. Like the history update, it never edits its input.
   */
  private static MsgMarketTradeVolumeD updateTradeVolume(MsgMarketTradeVolumeD tradeVolume, LastTradeData lastTrade) {
    if (lastTrade.LastTradePrice == null) return tradeVolume;
    
    final MsgMarketTradeVolumeD newVolume = new MsgMarketTradeVolumeD();
    newVolume.MarketID = tradeVolume.MarketID;
    newVolume.TradeDate = tradeVolume.TradeDate;
    ((ArrayList<?>) newVolume.Volume).ensureCapacity(tradeVolume.Volume.size());
    
    final Price price = lastTrade.LastTradePrice;
    boolean found = false;
    for (MsgMarketTradeVolumeD.TradeVolume trade : tradeVolume.Volume) {
      // The found flag means only the first entry at that price is updated if the list holds
      // duplicates. Example: [(10.5, 5), (10.6, 2)] plus a trade at 10.6 for 3 gives [(10.5, 5),
      // (10.6, 5)].
      if (!found && trade.Price.equals(price)) {
        newVolume.Volume.add(new MsgMarketTradeVolumeD.TradeVolume(price, trade.Volume + lastTrade.LastTradeVolume, lastTrade.Time));
        found = true;
      } else {
        newVolume.Volume.add(trade);
      }
    }
    // A price not yet listed is appended. Example: a trade at 10.7 for 1 adds (10.7, 1) last.
    if (!found) {
      newVolume.Volume.add(new MsgMarketTradeVolumeD.TradeVolume(price, lastTrade.LastTradeVolume, lastTrade.Time));
    }
    return newVolume;
  }
  
  /**
   * Returns a fresh mutable list; a null message yields an empty one so the constructor loop does
   * nothing.
   */
  private static List<Message> ListOf(Message message) {
    List<Message> list = new ArrayList<Message>();
    if (message != null) {
      list.add(message);
    }
    return list;
  }

  /**
   * May be null when built from a null previous without a depth message, which is why the depth
   * accessors check for null.
   */
  private MsgMarketDepthD msgMarketDepth;
  /**
   * Rebuilt rather than mutated, since its fields are final; a new object signals a possible trade
   * change to getChanges.
   */
  private LastTradeData lastTrade;
  private MsgMarketSettlementD   msgMarketSettlement;
  private MsgMarketHighLowD      msgMarketHighLow;
  private MsgMarketPriceLimitsD  msgMarketPriceLimits;
  private MsgMarketTradeVolumeD  msgMarketTradeVolume;
  private MsgMarketTradeHistoryD msgMarketTradeHistory;

  /**
   * Reports which parts of this snapshot differ from other. A null other or a different market ID
   * counts as all changed.
   */
  public EnumSet<MarketDataChange> getChanges(MarketDataSnapshot other) {
    EnumSet<MarketDataChange> set = EnumSet.noneOf(MarketDataChange.class);
    if (other == null || !market.getMarketID().equals(other.market.getMarketID())) {
      return EnumSet.allOf(MarketDataChange.class);
    }
    
    // Nothing depth-related is reported when this snapshot has no depth or no mode, even if other
    // has.
    if (msgMarketDepth != null && msgMarketDepth.DepthMode != null) {
      // Depth is flagged whenever the depth object was replaced, even if its content is equal.
      // Mode is flagged only when the mode value differs or other lacks one.
      if (other.msgMarketDepth == null || msgMarketDepth != other.msgMarketDepth) {
        if (other.msgMarketDepth == null || other.msgMarketDepth.DepthMode == null || msgMarketDepth.DepthMode.Mode != other.msgMarketDepth.DepthMode.Mode) {
          set.add(MarketDataChange.Mode);
        }
        set.add(MarketDataChange.Depth);
      }
    }
    
    // Identity is checked first, then fields, so a rebuilt record with equal figures (such as a
    // time-only update) flags nothing.
    if (lastTrade != other.lastTrade) {
      // Price changes flag NetChange too, since net change is last price minus settlement.
      if (ValueCompare.Compare(lastTrade.LastTradePrice, other.lastTrade.LastTradePrice) != 0 ||
          ValueCompare.Compare(lastTrade.LastTradePriceSpd, other.lastTrade.LastTradePriceSpd) != 0) {
        set.add(MarketDataChange.LastTradePrice);
        set.add(MarketDataChange.NetChange);
      }
      // Both the single-trade and the accumulated volume checks map to the same LastTradeVolume
      // flag.
      if (lastTrade.LastTradeVolume != other.lastTrade.LastTradeVolume ||
          lastTrade.LastTradeVolumeSpd != other.lastTrade.LastTradeVolumeSpd) {
        set.add(MarketDataChange.LastTradeVolume);
      }
      if (lastTrade.LastTradeTotalVolume != other.lastTrade.LastTradeTotalVolume ||
          lastTrade.LastTradeTotalVolumeSpd != other.lastTrade.LastTradeTotalVolumeSpd) {
        set.add(MarketDataChange.LastTradeVolume);
      }
      if (lastTrade.TotalTradedVolume != other.lastTrade.TotalTradedVolume) {
        set.add(MarketDataChange.TotalTradedVolume);
      }
    }
    
    if (msgMarketSettlement != other.msgMarketSettlement) {
      // When the settlement message was replaced, it is flagged if this side has no settlement
      // price or if the price or held price differs. Settlement also feeds NetChange.
      if (msgMarketSettlement == null || 
          msgMarketSettlement.SettlementPrice == null ||
          !msgMarketSettlement.SettlementPrice.equals(other.msgMarketSettlement.SettlementPrice) ||
          ValueCompare.Compare(msgMarketSettlement.SettlementHeldPrice, other.msgMarketSettlement.SettlementHeldPrice) != 0) {
        set.add(MarketDataChange.SettlementPrice);
        set.add(MarketDataChange.NetChange);
      }
    }
    
    // When both sides have high/low data and it was replaced, each of high, low and open is
    // flagged separately. A null field on this side counts as changed.
    if (msgMarketHighLow != null && other.msgMarketHighLow != null) {
      if (msgMarketHighLow != other.msgMarketHighLow) {
        if (msgMarketHighLow.HighPrice == null || !msgMarketHighLow.HighPrice.equals(other.msgMarketHighLow.HighPrice)) {
          set.add(MarketDataChange.HighPrice);
        }
        if (msgMarketHighLow.LowPrice == null || !msgMarketHighLow.LowPrice.equals(other.msgMarketHighLow.LowPrice)) {
          set.add(MarketDataChange.LowPrice);
        }
        if (msgMarketHighLow.OpenPrice == null || !msgMarketHighLow.OpenPrice.equals(other.msgMarketHighLow.OpenPrice)) {
          set.add(MarketDataChange.OpenPrice);
        }
      }
    } else if ((msgMarketHighLow != null) ^ (other.msgMarketHighLow != null)) {
      set.add(MarketDataChange.HighPrice);
      set.add(MarketDataChange.LowPrice);
      set.add(MarketDataChange.OpenPrice);
    }
    
    // Limits, volume and history are compared by identity only. Any recorded trade rebuilds the
    // last two, so any recorded trade flags them.
    if (msgMarketPriceLimits != other.msgMarketPriceLimits) {
      set.add(MarketDataChange.PriceLimits);
    }
    if (msgMarketTradeVolume != other.msgMarketTradeVolume) {
      set.add(MarketDataChange.TradeVolume);
    }
    if (msgMarketTradeHistory != other.msgMarketTradeHistory) {
      set.add(MarketDataChange.TradeHistory);
    }
    
    return set;
  }

  public boolean hasDepth() {
    return msgMarketDepth != null;
  }
  
  public MsgMarketDepthD marketDepthMessage() {
    return msgMarketDepth;
  }
  
  /**
   * Without depth, the snapshot reports no subscription.
   */
  public DepthBuffer getChangeBuffer() {
    return (msgMarketDepth != null) ? msgMarketDepth.ChangeBuffer : DepthBuffer.NoSubscription;
  }
  
  public DepthLevels getChangeLevel() {
    return (msgMarketDepth != null) ? msgMarketDepth.ChangeLevel : DepthLevels.Undefined;
  }
  
  public MsgMarketTradeHistoryD tradeHistoryMessage() {
    return msgMarketTradeHistory;
  }
  
  public MsgMarketTradeVolumeD tradeVolumeMessage() {
    return msgMarketTradeVolume;
  }
  
  public MarketMode getMarketMode() {
    return (msgMarketDepth != null && msgMarketDepth.DepthMode != null) ? msgMarketDepth.DepthMode.Mode : MarketMode.Undefined;
  }
  
  /**
   * A price is reported only with positive last-trade volume, so a record carrying a price but
   * zero volume reads as no trade.
   */
  public Price LastTradePrice() {
    if (lastTrade.LastTradeVolume > 0) {
      return lastTrade.LastTradePrice;
    }
    return null;
  }
  
  /**
   * The settlement price counts only once its time is set.
   */
  public Price SettlementPrice() {
    if (msgMarketSettlement.SettlementTime != null) {
      return msgMarketSettlement.SettlementPrice;
    }
    return null;
  }
  
  public Integer LastTradeVolume() {
    return lastTrade.LastTradeVolume;
  }
  
  public Integer LastTradeTotalVolume() {
    return lastTrade.LastTradeTotalVolume;
  }
  
  /**
   * Gated on the accumulated spread volume, while LastTradePrice is gated on the single-trade
   * volume.
   */
  public Price LastTradePriceTicksSpd() {
    if (lastTrade.LastTradeTotalVolumeSpd > 0) {
      return lastTrade.LastTradePriceSpd;
    }
    return null;
  }
  
  public Integer LastTradeVolumeSpd() {
    return lastTrade.LastTradeVolumeSpd;
  }
  
  public Integer LastTradeTotalVolumeSpd() {
    return lastTrade.LastTradeTotalVolumeSpd;
  }
  
  /**
   * Last price (or spread-trade price) minus settlement (or held settlement). For example, last
   * 101.25 against settlement 100.00 gives 1.25. It is null without a trade, without a settlement
   * message carrying a market ID, or without the chosen reference price.
   */
  public Price getNetChange(boolean spread, boolean useHeld) {
    Price price = spread ? LastTradePriceTicksSpd() : LastTradePrice();
    if (price != null && msgMarketSettlement != null && !msgMarketSettlement.MarketID.isEmpty()) {
      Price settleRef = useHeld ? msgMarketSettlement.SettlementHeldPrice : msgMarketSettlement.SettlementPrice;
      if (settleRef != null) {
        return price.subtract(settleRef);
      }
    }
    return null;
  }
  
  /**
   * The percentage is (price - reference) / |reference| * 100, computed to 18 decimal places with
   * half-even rounding.
   */
  public BigDecimal getNetChangePercent(boolean spread, boolean useHeld) {
    Price price = spread ? LastTradePriceTicksSpd() : LastTradePrice();
    if (price != null && msgMarketSettlement != null && !msgMarketSettlement.MarketID.isEmpty()) {
      Price settleRef = useHeld ? msgMarketSettlement.SettlementHeldPrice : msgMarketSettlement.SettlementPrice;
      // A zero reference returns 0 rather than dividing by zero.
      if (settleRef != null && settleRef.equals(Price.Zero)) {
        return BigDecimal.ZERO;
      } else if (settleRef != null) {
        BigDecimal diff = price.getDecimalValue().subtract(settleRef.getDecimalValue());
        // Dividing by the absolute value keeps the sign right for negative references. Example:
        // price -4 against reference -5 gives 1 / 5 = 0.2, which becomes 20%.
        diff = diff.divide(settleRef.getDecimalValue().abs(), 18, RoundingMode.HALF_EVEN);
        diff = BigDecimal.valueOf(100).multiply(diff);
        return diff;
      }
    }
    return null;
  }
  
  public Integer TotalTradedVolume() {
    return lastTrade.TotalTradedVolume;
  }
  
  /**
   * The first entry of the bids list is taken as the best bid. Empty is returned when there is no
   * depth, no book or no bids.
   */
  public PriceVolume BestBid() {
    if (msgMarketDepth != null && msgMarketDepth.Depth != null && msgMarketDepth.Depth.Bids.size() > 0) {
      return new PriceVolume(msgMarketDepth.Depth.Bids.get(0).Price, msgMarketDepth.Depth.Bids.get(0).Volume);
    }
    return PriceVolume.Empty;
  }
  
  public PriceVolume BestOffer() {
    if (msgMarketDepth != null && msgMarketDepth.Depth != null && msgMarketDepth.Depth.Offers.size() > 0) {
      return new PriceVolume(msgMarketDepth.Depth.Offers.get(0).Price, msgMarketDepth.Depth.Offers.get(0).Volume);
    }
    return PriceVolume.Empty;
  }

  public PriceVolume BestImpliedBid() {
    if (msgMarketDepth != null && msgMarketDepth.Depth != null && msgMarketDepth.Depth.ImpliedBids.size() > 0) {
      return new PriceVolume(msgMarketDepth.Depth.ImpliedBids.get(0).Price, msgMarketDepth.Depth.ImpliedBids.get(0).Volume);
    }
    return PriceVolume.Empty;
  }
  
  public PriceVolume BestImpliedOffer() {
    if (msgMarketDepth != null && msgMarketDepth.Depth != null && msgMarketDepth.Depth.ImpliedOffers.size() > 0) {
      return new PriceVolume(msgMarketDepth.Depth.ImpliedOffers.get(0).Price, msgMarketDepth.Depth.ImpliedOffers.get(0).Volume);
    }
    return PriceVolume.Empty;
  }
  
  /**
   * The higher of the outright and implied best bids wins. Example: 100x5 with implied 101x2 gives
   * 101x2.
   */
  public PriceVolume BestBidWithImplied() {
    final PriceVolume bestBid = BestBid();
    final PriceVolume bestImpliedBid = BestImpliedBid();
    
    if (bestImpliedBid.Price == null) {
      return bestBid;
    } else if (bestBid.Price == null) {
      return bestImpliedBid;
    } else {
      final int cmp = bestBid.Price.compareTo(bestImpliedBid.Price);
      if (cmp > 0) {
        return bestBid;
      } 
      if (cmp < 0) {
        return bestImpliedBid;
      } 
      // At equal prices the volumes are added, with negative implied volume counted as 0. Example:
      // 100x5 with implied 100x3 gives 100x8.
      if (bestImpliedBid.Volume != 0) {
        return new PriceVolume(bestBid.Price, bestBid.Volume + Math.max(bestImpliedBid.Volume, 0));
      } else {
        return new PriceVolume(bestBid.Price, bestBid.Volume);
      }
    }
  }
  
  /**
   * Mirrors BestBidWithImplied, except that the lower price wins.
   */
  public PriceVolume BestOfferWithImplied() {
    final PriceVolume bestOffer = BestOffer();
    final PriceVolume bestImpliedOffer = BestImpliedOffer();
    
    if (bestImpliedOffer.Price == null) {
      return bestOffer;
    } else if (bestOffer.Price == null) {
      return bestImpliedOffer;
    } else {
      final int cmp = bestOffer.Price.compareTo(bestImpliedOffer.Price);
      if (cmp < 0) {
        return bestOffer;
      } 
      if (cmp > 0) {
        return bestImpliedOffer;
      } 
      if (bestImpliedOffer.Volume != 0) {
        return new PriceVolume(bestOffer.Price, bestOffer.Volume + Math.max(bestImpliedOffer.Volume, 0));
      } else {
        return new PriceVolume(bestOffer.Price, bestOffer.Volume);
      }
    }
  }
  
  /**
   * Implied prices are merged only for markets that support implied matching.
   */
  public PriceVolume BestBidWithMatchingImplied() {
    if (market.isOrderTypeSupported(OrderType.ImpliedMatching)) {
      return BestBidWithImplied();
    }
    return BestBid();
  }

  public PriceVolume BestOfferWithMatchingImplied() {
    if (market.isOrderTypeSupported(OrderType.ImpliedMatching)) {
      return BestOfferWithImplied();
    }
    return BestOffer();
  }
  
  /**
   * Picks the price used to value the bid side. A negative maxSpreadValue skips the spread rules
   * and gives best bid, then last trade, then settlement.
   */
  public Price getBidValue(BigDecimal maxSpreadValue) {
    final Price bestBid = BestBidWithMatchingImplied().Price;
    final Price bestOffer = BestOfferWithMatchingImplied().Price;
    final Price lastTradePrice = LastTradePrice();
    final Price settlementPrice = SettlementPrice();
    
    if (maxSpreadValue.compareTo(BigDecimal.ZERO) >= 0) {
      // With a spread limit set, a one-sided book falls back to last trade, then settlement, even
      // when a bid exists.
      if (bestBid == null || bestOffer == null) {
        return lastTradePrice != null ? lastTradePrice : settlementPrice;
      }

      // The spread is converted to cash for this market before it is compared with the limit.
      final BigDecimal spreadValue = PriceFormat.convertPriceToCashValue(bestOffer.subtract(bestBid), market);
      // In a too-wide market a last trade above the bid is used first, then a settlement above the
      // bid. Example: bid 100, offer 110, cash spread 10 against a limit of 5, last trade 104: the
      // result is 104.
      if (spreadValue.compareTo(maxSpreadValue) > 0) {
        if (lastTradePrice != null && lastTradePrice.compareTo(bestBid) > 0) {
          return lastTradePrice;
        }
        if (settlementPrice != null && settlementPrice.compareTo(bestBid) > 0) {
          return settlementPrice;
        }
      }
    }
    
    return bestBid != null ? bestBid : (lastTradePrice != null ? lastTradePrice : settlementPrice);
  }
  
  /**
   * Mirrors getBidValue for the offer side. In a too-wide market the fallbacks must lie below the
   * best offer.
   */
  public Price getOfferValue(BigDecimal maxSpreadValue) {
    final Price bestBid = BestBidWithMatchingImplied().Price;
    final Price bestOffer = BestOfferWithMatchingImplied().Price;
    final Price lastTradePrice = LastTradePrice();
    final Price settlementPrice = SettlementPrice();
    
    if (maxSpreadValue.compareTo(BigDecimal.ZERO) >= 0) {
      if (bestBid == null || bestOffer == null) {
        return lastTradePrice != null ? lastTradePrice : settlementPrice;
      }

      final BigDecimal spreadValue = PriceFormat.convertPriceToCashValue(bestOffer.subtract(bestBid), market);
      if (spreadValue.compareTo(maxSpreadValue) > 0) {
        if (lastTradePrice != null && lastTradePrice.compareTo(bestOffer) < 0) {
          return lastTradePrice;
        }
        if (settlementPrice != null && settlementPrice.compareTo(bestOffer) < 0) {
          return settlementPrice;
        }
      }
    }
    
    return bestOffer != null ? bestOffer : (lastTradePrice != null ? lastTradePrice : settlementPrice);
  }
  
  /**
   * Last trade price, or the settlement price once its time is set, or null.
   */
  public Price getTradeValue() {
    final Price lastTradePrice = LastTradePrice();
    return lastTradePrice == null ? 
            (msgMarketSettlement.SettlementTime != null && msgMarketSettlement.SettlementPrice != null ? 
                    msgMarketSettlement.SettlementPrice : lastTradePrice) : lastTradePrice;
  }
  
  /**
   * Implied prices are merged when the market supports implied matching and the caller did not ask
   * for None, or always when the caller asks for All. The market checked is the parameter, not
   * this snapshot's field.
   */
  public PriceVolume getDisplayBestBid(Market market, ImpliedPriceType implied) {
    if ((market.isOrderTypeSupported(OrderType.ImpliedMatching) && implied != ImpliedPriceType.None) || implied == ImpliedPriceType.All) {
      return BestBidWithImplied();
    }
    return BestBid();
  }
  
  public PriceVolume getDisplayBestOffer(Market market, ImpliedPriceType implied) {
    if ((market.isOrderTypeSupported(OrderType.ImpliedMatching) && implied != ImpliedPriceType.None) || implied == ImpliedPriceType.All) {
      return BestOfferWithImplied();
    }
    return BestOffer();
  }
  
  /**
   * total picks the volume accumulated at the last price instead of the single last trade's
   * volume; spread picks the spread-trade fields. Unlike LastTradePrice, only a non-null price is
   * required, not positive volume.
   */
  public PriceVolume getDisplayLastTrade(boolean total, boolean spread) {
    Price price;
    int volume;
    
    if (spread) {
      price = lastTrade.LastTradePriceSpd;
      volume = lastTrade.LastTradeVolumeSpd;
      if (total) volume = lastTrade.LastTradeTotalVolumeSpd;
    } else {
      price = lastTrade.LastTradePrice;
      volume = lastTrade.LastTradeVolume;
      if (total) volume = lastTrade.LastTradeTotalVolume;
    }
    
    if (price != null) {
      return new PriceVolume(price, volume);
    }
    return PriceVolume.Empty;
  }
  
  public Price getDisplaySettlement(boolean includeHeldPrice) {
    // The settlement is shown only when its time is later than NDateTime.MinValue.
    if (msgMarketSettlement != null && msgMarketSettlement.SettlementTime != null && msgMarketSettlement.SettlementTime.compareTo(NDateTime.MinValue) > 0) {
      return includeHeldPrice ? msgMarketSettlement.SettlementHeldPrice : msgMarketSettlement.SettlementPrice;
    }
    return null;
  }
  
  public Price getHighPrice() {
    // A market ID and a time later than MinValue are both required before the high/low message's
    // prices are used; the same test guards low and open.
    if (msgMarketHighLow != null && !msgMarketHighLow.MarketID.isEmpty() && msgMarketHighLow.Time.compareTo(NDateTime.MinValue) > 0) {
      return msgMarketHighLow.HighPrice;
    }
    return null;
  }
  
  public Price getLowPrice() {
    if (msgMarketHighLow != null && !msgMarketHighLow.MarketID.isEmpty() && msgMarketHighLow.Time.compareTo(NDateTime.MinValue) > 0) {
      return msgMarketHighLow.LowPrice;
    }
    return null;
  }
  
  public Price getOpenPrice() {
    if (msgMarketHighLow != null && !msgMarketHighLow.MarketID.isEmpty() && msgMarketHighLow.Time.compareTo(NDateTime.MinValue) > 0) {
      return msgMarketHighLow.OpenPrice;
    }
    return null;
  }
  
  /**
   * Price limits carry no market-ID or time test; the fields are returned as stored.
   */
  public Price getHighPriceLimit() {
    if (msgMarketPriceLimits != null) {
      return msgMarketPriceLimits.HighPrice;
    }
    return null;
  }
  
  public Price getLowPriceLimit() {
    if (msgMarketPriceLimits != null) {
      return msgMarketPriceLimits.LowPrice;
    }
    return null;
  }

  /**
   * Last-trade figures, with outright and spread-trade ("Spd") values kept apart. The Total
   * volumes accumulate consecutive trades at one price, and TotalTradedVolume is the cumulative
   * count used to order updates.
   */
  private class LastTradeData {
    public final NDateTime Time;
    public final Price LastTradePrice;
    public final int LastTradeVolume;
    public final int LastTradeTotalVolume;
    public final Price LastTradePriceSpd;
    public final int LastTradeVolumeSpd;
    public final int LastTradeTotalVolumeSpd;
    public final int TotalTradedVolume;

    /**
     * Zero cumulative volume makes the first depth message with trade data replace this record
     * wholesale.
     */
    public LastTradeData() {
      this.Time        = NDateTime.MinValue;
      this.LastTradePrice          = null;
      this.LastTradeVolume         = 0;
      this.LastTradeTotalVolume    = 0;
      this.LastTradePriceSpd       = null;
      this.LastTradeVolumeSpd      = 0;
      this.LastTradeTotalVolumeSpd = 0;
      this.TotalTradedVolume       = 0;
    }
    
    /**
     * Merges one trade message into the previous record.
     */
    public LastTradeData(LastTradeData previous, MsgMarketDepthTradeD update) {
      // A spread trade updates the spread fields and accumulates spread volume while the price
      // repeats. Outright fields are kept if any outright volume exists, otherwise they are seeded
      // from this trade.
      if (update.DueToSpread) {
        this.LastTradePriceSpd  = update.LastTradePrice;
        this.LastTradeVolumeSpd = update.LastTradeVolume;
        this.LastTradeTotalVolumeSpd = (ValueCompare.Compare(previous.LastTradePriceSpd, update.LastTradePrice) == 0) ? (previous.LastTradeTotalVolumeSpd + update.LastTradeVolume) : update.LastTradeVolume;
        
        if (previous.LastTradeTotalVolume > 0) {
          this.LastTradePrice       = previous.LastTradePrice;
          this.LastTradeVolume      = previous.LastTradeVolume;
          this.LastTradeTotalVolume = previous.LastTradeTotalVolume;
        } else {
          this.LastTradePrice       = update.LastTradePrice;
          this.LastTradeVolume      = update.LastTradeVolume;
          this.LastTradeTotalVolume = update.LastTradeVolume;
        }
      } else {
        // An outright trade updates both field sets. Example: previous outright price 100 with a
        // total of 5 and a trade at 100 for 2 gives a total of 7; a trade at 101 for 2 restarts
        // the total at 2.
        this.LastTradePrice           = update.LastTradePrice;
        this.LastTradeVolume          = update.LastTradeVolume;
        this.LastTradePriceSpd        = update.LastTradePrice;
        this.LastTradeVolumeSpd       = update.LastTradeVolume;
        this.LastTradeTotalVolumeSpd  = (ValueCompare.Compare(previous.LastTradePriceSpd, update.LastTradePrice) == 0) ? (previous.LastTradeTotalVolumeSpd + update.LastTradeVolume) : update.LastTradeVolume;
        this.LastTradeTotalVolume     = (ValueCompare.Compare(previous.LastTradePrice, update.LastTradePrice) == 0) ? (previous.LastTradeTotalVolume + update.LastTradeVolume) : update.LastTradeVolume;
      }
      // Time and cumulative volume always come from the trade, whichever branch ran.
      this.Time            = update.Time;
      this.TotalTradedVolume = update.TotalTradedVolume;
    }
    
    /**
     * Merges a depth message's trade section, taking new figures only if cumulative volume rose.
     */
    public LastTradeData(LastTradeData previous, MsgMarketDepthD update) {
      if (update.DepthTrade.TotalTradedVolume > previous.TotalTradedVolume) {
        this.Time                    = update.Time;
        this.LastTradePrice          = update.DepthTrade.LastTradePrice;
        // The last volume is at least the whole rise in cumulative volume. Example: previous total
        // 1000, new total 1012 with a reported last volume of 5 gives 12.
        this.LastTradeVolume         = Math.max(update.DepthTrade.LastTradeVolume, update.DepthTrade.TotalTradedVolume - previous.TotalTradedVolume);
        this.LastTradeTotalVolume    = update.DepthTrade.LastTradeTotalVolume;
        this.LastTradePriceSpd       = update.DepthTrade.LastTradeSpdPrice;
        this.LastTradeVolumeSpd      = Math.max(update.DepthTrade.LastTradeSpdVolume, update.DepthTrade.TotalTradedVolume - previous.TotalTradedVolume);
        this.LastTradeTotalVolumeSpd = update.DepthTrade.LastTradeSpdTotalVolume;
        this.TotalTradedVolume       = update.DepthTrade.TotalTradedVolume;
      } else {
        // When volume did not rise, the trade figures are kept but the time moves to the depth
        // message's. That newer time is what the reset test in the constructor compares against.
        this.Time                    = update.Time;
        this.LastTradePrice          = previous.LastTradePrice;
        this.LastTradeVolume         = previous.LastTradeVolume;
        this.LastTradeTotalVolume    = previous.LastTradeTotalVolume;
        this.LastTradePriceSpd       = previous.LastTradePriceSpd;
        this.LastTradeVolumeSpd      = previous.LastTradeVolumeSpd;
        this.LastTradeTotalVolumeSpd = previous.LastTradeTotalVolumeSpd;
        this.TotalTradedVolume       = previous.TotalTradedVolume;
      }
    }

    /**
     * Copies the depth message's trade section as is; used for the first fill, pre-open and
     * resets.
     */
    public LastTradeData(MsgMarketDepthD msgDepth) {
      this.Time                    = msgDepth.Time;
      this.LastTradePrice          = msgDepth.DepthTrade.LastTradePrice;
      this.LastTradeVolume         = msgDepth.DepthTrade.LastTradeVolume;
      this.LastTradeTotalVolume    = msgDepth.DepthTrade.LastTradeTotalVolume;
      this.LastTradePriceSpd       = msgDepth.DepthTrade.LastTradeSpdPrice;
      this.LastTradeVolumeSpd      = msgDepth.DepthTrade.LastTradeSpdVolume;
      this.LastTradeTotalVolumeSpd = msgDepth.DepthTrade.LastTradeSpdTotalVolume;
      this.TotalTradedVolume       = msgDepth.DepthTrade.TotalTradedVolume;
    }
  }
}
