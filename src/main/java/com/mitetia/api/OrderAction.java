/*
 * Checks an order action against its market's rules and an optional market data snapshot, and
 * keeps the result for later reads. Subclasses supply every order parameter through the abstract
 * getters. validate() reads them in a fixed order: readiness, volume, time type, price type, then
 * max show. It puts blocking errors in one list and limit-price warnings in another, and stores
 * both in fields that getValidationMessage, volumeOnlyValidation and getValidationWarnings read
 * back. The submit result and message are separate state, written by callers through the two
 * setSubmitResult overloads.
 */
package com.mitetia.api;

import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.List;

/**
 * Base order action class.
 * 
 */
public abstract class OrderAction
{
	/**
	 * Errors from the most recent validate() call. Null until validate() first runs; each call
	 * replaces the list rather than adding to it.
	 */
	protected List<ValidationMessage> mValidationMessages = null;
	/**
	 * Limit price warnings from the last validate() call. They never fail validation.
	 */
	protected List<ValidationMessage> mValidationWarnings = null;
	/**
	 * A new action starts as NotSubmitted with an empty message until a caller records an outcome.
	 */
	private SubmitResult mSubmitResult = SubmitResult.NotSubmitted;
	private String mSubmitMsg = "";
	
	public SubmitResult getSubmitResult(){
		return mSubmitResult;
	}
	
	public String getSubmitMessage(){
		return mSubmitMsg;
	}
	
	public List<ValidationMessage> getValidationWarnings(){
		return mValidationWarnings;
	}
	
	/**
	 * Clears the message, so a message stored with an earlier result does not stay attached to the
	 * new one.
	 */
	public void setSubmitResult(SubmitResult result){
		mSubmitResult = result;
		mSubmitMsg = "";
	}
	
	public void setSubmitResult(SubmitResult result, String msg){
		mSubmitResult = result;
		mSubmitMsg = msg;
	}
	
	public abstract Market getMarket();
	public abstract BuySell getSide();
	public abstract PriceType getPriceType();
	public abstract TimeType getTimeType();
	public abstract int getVolume();
	public abstract int getMaxShow();
	public abstract Price getLimitPrice();
	public abstract Price getStopPrice();
	public abstract Price getTrailPrice();
	public abstract ActivationType getActivationType();
	/**
	 * Gate for validate(): when false, no other getter is called. OrderRevise's getters read its
	 * first revision, which exists only when this returns true.
	 */
	public abstract boolean getReadyToValidate();
	
	public abstract boolean requiresTicket();
	
	/**
	 * Returns only the first error's text, in the order validate() added them. Returns an empty
	 * string before any validation or after a passing one.
	 */
	public String getValidationMessage(){
		if(mValidationMessages != null && mValidationMessages.size() > 0){
			return mValidationMessages.get(0).getValidationMessage();
		}else{
			return "";
		}
	}
	
	/**
	 * True only when there is exactly one error and it is of Volume type. The incomplete-order
	 * error is also Volume type, so it counts too. Reads the list without a null check, so
	 * validate() must have run first.
	 */
	public boolean volumeOnlyValidation(){
		return (mValidationMessages.size() == 1
				&& mValidationMessages.get(0).getValidationType() == ValidationType.Volume);
	}
	
	/**
	 * Validates the order based on the order parameters.
	 * @param snapshot Optional market data snapshot that can be passed to
	 * assist in validations.
	 * @return true if validation was successful. False if not.
	 */
	public boolean validate(MarketDataSnapshot snapshot){
		
		// New lists on every call, so results from earlier calls never mix with this one.
		List<ValidationMessage> msgs = new ArrayList<ValidationMessage>();
		//limit price checks are collected here but do not fail validation
		List<ValidationMessage> warnings = new ArrayList<ValidationMessage>();
		
		//if all the parameters of this object are not properly filled, return an error
		if(!getReadyToValidate()){
			// An incomplete order is reported with the Volume type, so volumeOnlyValidation()
			// returns true for it.
			msgs.add(new ValidationMessage(ValidationType.Volume,
					"order_validation_incomplete"));
			// Both fields are stored before the early return, so callers see this call's outcome
			// and not an older one.
			mValidationMessages = msgs;
			mValidationWarnings = warnings;
			return false;
		}
		
		//a held order must have no volume
		if(getActivationType().equals(ActivationType.Hold)){
			// A held order is valid only with zero volume; a held order with any volume gets this
			// error and skips the increment check.
			if(getVolume() != 0){
				msgs.add(new ValidationMessage(ValidationType.Volume,
						"order_validation_held_volume_nonzero"));
			}
		}else if((getVolume() <= 0)
				&& (getPriceType().equals(PriceType.RFQ) == false)
				&& (getPriceType().equals(PriceType.Flatten) == false)){
			// Zero or negative volume is an error for every price type except RFQ and Flatten.
			msgs.add(new ValidationMessage(ValidationType.Volume,
					"order_validation_volume_zero"));
		}else{
			// Reached for positive volume, or for RFQ or Flatten with any volume. An increment of
			// zero skips the check, which also avoids integer division by zero in the modulo.
			int volumeIncrement = getMarket().getVolumeIncrement();
			if(volumeIncrement != 0){
				//check for the order being on the expected volume increment
				if(getVolume() % volumeIncrement != 0){
					// Example: volume 7 with increment 5 gives 7 % 5 = 2, so this error is added
					// with "5" as its argument. Volume 10 gives 0 and passes.
					msgs.add(new ValidationMessage(ValidationType.Volume,
							"order_validation_volume_exchg_incr",
							Integer.toString(volumeIncrement)));
				}
			}
		}
		
		//validate time type
		TimeType timeType = getTimeType();
		// Each special time type needs the market to support the matching order type. The market's
		// description is passed as the message argument.
		if(timeType.equals(TimeType.CompleteVolume)){
			//Complete Volume
			if(getMarket().isOrderTypeSupported(OrderType.CompleteVolume) == false){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_completevolume",
						getMarket().getDescription()));
			}
		}else if(timeType.equals(TimeType.GoodTillCancelled)){
			//Good Till Cancelled
			if(getMarket().isOrderTypeSupported(OrderType.GoodTillCancelled) == false){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_goodtillcancelled",
						getMarket().getDescription()));
			}
		}else if(timeType.equals(TimeType.ImmediateAndCancel)){
			//immediate and cancel
			if(getMarket().isOrderTypeSupported(OrderType.ImmediateAndCancel) == false){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_immediateandcancel",
						getMarket().getDescription()));
			}
		}else if(timeType.equals(TimeType.MarketOnClose)){
			//market on close order
			if(getMarket().isOrderTypeSupported(OrderType.MarketOnClose) == false){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_marketonclose",
						getMarket().getDescription()));
			}
			// Market-on-close also needs a Market price type. This check runs on its own, so both
			// errors can be added together.
			if(getPriceType() != PriceType.Market){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_marketonclose_notmarketorder",
						getMarket().getDescription()));
			}
		}else if(timeType.equals(TimeType.MarketOnOpen)){
			//market on open order
			if(getMarket().isOrderTypeSupported(OrderType.MarketOnOpen) == false){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_marketonopen",
						getMarket().getDescription()));
			}
			// Same rule as market-on-close: a non-Market price type is rejected even when the
			// market supports market-on-open.
			if(getPriceType() != PriceType.Market){
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_marketonopen_notmarketorder",
						getMarket().getDescription()));
			}

		}else if(timeType.equals(TimeType.Normal)){
			//i.e. normal
			if(getMarket().isOrderTypeSupported(OrderType.NoDayOrders)){
				// The check is inverted here: a Normal time type fails when the market reports
				// NoDayOrders as supported.
				msgs.add(new ValidationMessage(ValidationType.TimeType,
						"order_validation_timetype_normal",
						getMarket().getDescription()));
			}
		}else if(timeType == TimeType.Undefined){
			// Undefined is always an error. A time type that matches none of these branches adds
			// nothing.
			msgs.add(new ValidationMessage(ValidationType.TimeType,
					"order_validation_timetype_notspecified",
					getMarket().getDescription()));
		}
		
		//validate price type
		PriceType priceType = getPriceType();
		// Each price type says which of limit, stop and trail price must be present and which must
		// be absent. A branch that does not mention a price leaves it unchecked.
		if(priceType.equals(PriceType.Market)){
			//market order
			if(getLimitPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNotNeeded,
						"order_validation_pricetype_limitpriceonmarketorder"));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonmarketorder"));
			}
			if(getTrailPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.TrailPriceNotNeeded,
						"order_validation_pricetype_trailtpriceonmarketorder"));
			}
		}else if(priceType.equals(PriceType.Limit)){
			//limit order
			if(getLimitPrice() == null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNeeded,
						"order_validation_pricetype_nolimitpriceonlimitorder"));
			}else{
				// The instant-fill check goes to warnings, not msgs, so a marketable limit price
				// never fails validation.
				warnings.addAll(checkLimitPrice(snapshot));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonllimitorder"));
			}
		}else if(priceType.equals(PriceType.MarketIfTouched)){
			//market if touched order
			if(getLimitPrice() == null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNeeded,
						"order_validation_pricetype_nolimitpriceonmarketiftouchedorder"));
			}else{
				// Market-if-touched follows the limit rules: the limit price is required and the
				// instant-fill result is only a warning.
				warnings.addAll(checkLimitPrice(snapshot));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonlmarketiftouchedorder"));
			}
		}else if(priceType.equals(PriceType.Hit)){
			//hit order
			if(getLimitPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNotNeeded,
						"order_validation_pricetype_limitpriceonhitorder"));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonhitorder"));
			}
			if(getTrailPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.TrailPriceNotNeeded,
						"order_validation_pricetype_trailtpriceonhitorder"));
			}
		}else if(priceType.equals(PriceType.Join)){
			//join order
			if(getLimitPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNotNeeded,
						"order_validation_pricetype_limitpriceonjoinorder"));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonjoinorder"));
			}
			if(getTrailPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.TrailPriceNotNeeded,
						"order_validation_pricetype_trailtpriceonjoinorder"));
			}
		}else if(priceType.equals(PriceType.Pit)){
			//pit order
			if(getLimitPrice() == null){
				// Pit requires a limit price but does not run the instant-fill check on it.
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNeeded,
						"order_validation_pricetype_nolimitpriceonpitorder"));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonpitorder"));
			}
			if(getTrailPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.TrailPriceNotNeeded,
						"order_validation_pricetype_trailtpriceonpitorder"));
			}
		}else if(priceType.equals(PriceType.StopLimit)){
			//stop limit order
			if(getLimitPrice() == null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNeeded,
						"order_validation_pricetype_nolimitpriceonstoplimitorder"));
			}
			if(getStopPrice() == null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNeeded,
						"order_validation_pricetype_nostoppriceonstoplimitorder"));
			}else{
				// Stop-price results go into msgs, so a stop on the wrong side of the market fails
				// validation, unlike limit-price results.
				msgs.addAll(checkStopPrice(snapshot));
			}
		}else if(priceType.equals(PriceType.StopMarket)){
			//stop market order
			if(getLimitPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNotNeeded,
						"order_validation_pricetype_limitpriceonstopmarketorder"));
			}
			if(getStopPrice() == null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNeeded,
						"order_validation_pricetype_nostoppriceonstopmarketorder"));
			}else{
				msgs.addAll(checkStopPrice(snapshot));
			}
		}else if(priceType.equals(PriceType.StopSameLimit)){
			//stop same limit order
			if(getLimitPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNotNeeded,
						"order_validation_pricetype_limitpriceonstopsamelimitorder"));
			}
			if(getStopPrice() == null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNeeded,
						"order_validation_pricetype_nostoppriceonstopsamelimitorder"));
			}else{
				msgs.addAll(checkStopPrice(snapshot));
			}
		}else if(priceType.equals(PriceType.OvernightPosition)){
			//overnight position - not submittable
			msgs.add(new ValidationMessage(ValidationType.PriceType,
					"order_validation_pricetype_noovernightpositionorders"));
		}else if(priceType.equals(PriceType.BackOfficePosition)){
			//back office position - not submittable
			msgs.add(new ValidationMessage(ValidationType.PriceType,
					"order_validation_pricetype_nobackofficepositionorders"));
		}else if(priceType.equals(PriceType.Flatten)){
			
			// Flatten accepts no prices at all. Together with its exemption in the volume check,
			// it may carry zero volume.
			if(getLimitPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.LimitPriceNotNeeded,
						"order_validation_pricetype_limitpriceonflattenorder"));
			}
			if(getStopPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.StopPriceNotNeeded,
						"order_validation_pricetype_stoppriceonflattenorder"));
			}
			if(getTrailPrice() != null){
				msgs.add(new ValidationMessage(ValidationType.TrailPriceNotNeeded,
						"order_validation_pricetype_trailtpriceonflattenorder"));
			}
			
		}else if(priceType.equals(PriceType.Undefined)){
			//no price type specified
			msgs.add(new ValidationMessage(ValidationType.PriceType,
					"order_validation_pricetype_nopricetypespecified"));
		}
		
		//validate max show
		if(getMaxShow() < 0){
			// Max show below zero is an error. Zero means no max show and is not checked. Only a
			// positive value needs the market to support MaxShow.
			msgs.add(new ValidationMessage(ValidationType.MaxShow,
					"order_validation_maxshow_negative"));
		}else if(getMaxShow() > 0){
			if(getMarket().isOrderTypeSupported(OrderType.MaxShow) == false){
				msgs.add(new ValidationMessage(ValidationType.MaxShow,
						"order_validation_maxshow_notsupported",
						getMarket().getDescription()));
			}
		}
		
		// The result is true only when there are no errors. Warnings stored alongside never affect
		// it.
		mValidationMessages = msgs;
		mValidationWarnings = warnings;
		return msgs.size() == 0;
	}
	
	/**
	 * Only Immediate and Triggered activations are compared with the market. The reference is the
	 * last trade when known, otherwise the best bid with implied for a buy or the best offer with
	 * implied for a sell.
	 */
	private List<ValidationMessage> checkStopPrice(MarketDataSnapshot snapshot){
		
		List<ValidationMessage> retval = new ArrayList<ValidationMessage>();
		
		if(getActivationType().equals(ActivationType.Immediate) ||
				getActivationType().equals(ActivationType.Triggered)){
			// With no snapshot every reference stays null, so no comparison runs and the list
			// comes back empty.
			Price lastTrade = null;
			PriceVolume bestBid = null, bestOffer = null;
			
			if(snapshot != null){
				lastTrade = snapshot.LastTradePrice();
				bestBid = snapshot.BestBidWithImplied();
				bestOffer = snapshot.BestOfferWithImplied();
			}
			
			// Any side other than Buy, Undefined included, takes the sell branch.
			if(getSide().equals(BuySell.Buy)){
				if(lastTrade != null){
					// Example: last trade 100 and buy stop 99 gives compareTo below 0, so the stop
					// is flagged StopWrongSide. A buy stop at 100 or above passes.
					if(getStopPrice().compareTo(lastTrade) < 0){
						retval.add(new ValidationMessage(ValidationType.StopWrongSide,
								"order_validation_stopprice_buystopnotatorabovelasttrade"));
					}
				}else if(bestBid != null && bestBid.Price != null){
					if(getStopPrice().compareTo(bestBid.Price) < 0){
						retval.add(new ValidationMessage(ValidationType.StopWrongSide,
							"order_validation_stopprice_buystopnotatorabovebestbid"));
					}
				}
			}else{
				if(lastTrade != null){
					// A sell stop above the last trade is flagged. For example, last trade 100
					// with sell stop 101 fails and sell stop 100 passes.
					if(getStopPrice().compareTo(lastTrade) > 0){
						retval.add(new ValidationMessage(ValidationType.StopWrongSide,
								"order_validation_stopprice_sellstopnotatorabovelasttrade"));
					}
				}else if(bestOffer != null && bestOffer.Price != null){
					if(getStopPrice().compareTo(bestOffer.Price) > 0){
						retval.add(new ValidationMessage(ValidationType.StopWrongSide,
							"order_validation_stopprice_sellstopnotatorabovebestoffer"));
					}
				}
			}
		}else if(getActivationType().equals(ActivationType.AtOrAboveTradeTicks) ||
				getActivationType().equals(ActivationType.AtOrBelowTradeTicks)){
			// Tick-based activations add no messages in either branch, so the empty list is
			// returned.
			if(getSide().equals(BuySell.Buy)){
				//TODO: warn if not at bid or above?
			}else{
				//TODO: warn if not at ask or below?
			}
		}
		
		return retval;
	}
	
	/**
	 * Flags a limit price that would trade at once. A buy at or above the best offer is flagged,
	 * and so is a sell at or below the best bid. Called only when a limit price is present, so
	 * getLimitPrice() is not null here.
	 */
	private List<ValidationMessage> checkLimitPrice(MarketDataSnapshot snapshot){
		List<ValidationMessage> retval = new ArrayList<ValidationMessage>();
		
		if(getActivationType().equals(ActivationType.Immediate) ||
				getActivationType().equals(ActivationType.Triggered)){
			// bestInside is the outright best price from the snapshot; bestInsideOrig is the best
			// price including implied liquidity, used only as a fallback.
			PriceVolume bestInside = null, bestInsideOrig = null;
			if(getSide().equals(BuySell.Buy)){
				if(snapshot != null){
					bestInside = snapshot.BestOffer();
					bestInsideOrig = snapshot.BestOfferWithImplied();
				}
				// The outright price is used first. The implied price is checked only when the
				// outright level or its price is missing.
				if(bestInside != null && bestInside.Price != null){
					// Example: best offer 50 and buy limit 50 gives compareTo 0, which is >= 0, so
					// a LimitInstantFill warning is added. A limit of 49 adds none.
					if(getLimitPrice().compareTo(bestInside.Price) >= 0){
						retval.add(new ValidationMessage(ValidationType.LimitInstantFill,
								"order_validation_limitprice_buylimitinstantfill"));
					}
				}else if(bestInsideOrig != null && bestInsideOrig.Price != null){
					if(getLimitPrice().compareTo(bestInsideOrig.Price) >= 0){
						retval.add(new ValidationMessage(ValidationType.LimitInstantFill,
								"order_validation_limitprice_buylimitinstantfill"));
					}
				}
			}else{
				if(snapshot != null){
					bestInside = snapshot.BestBid();
					bestInsideOrig = snapshot.BestBidWithImplied();
				}
				if(bestInside != null && bestInside.Price != null){
					// A sell limit at or below the best bid is flagged. For example, bid 50 with
					// sell limit 50 or 49 warns, while 51 does not.
					if(getLimitPrice().compareTo(bestInside.Price) <= 0){
						retval.add(new ValidationMessage(ValidationType.LimitInstantFill,
								"order_validation_limitprice_selllimitinstantfill"));
					}
				}else if(bestInsideOrig != null && bestInsideOrig.Price != null){
					if(getLimitPrice().compareTo(bestInsideOrig.Price) <= 0){
						retval.add(new ValidationMessage(ValidationType.LimitInstantFill,
								"order_validation_limitprice_selllimitinstantfill"));
					}
				}
			}
		}else if(getActivationType().equals(ActivationType.AtOrAboveTradeTicks) ||
				getActivationType().equals(ActivationType.AtOrBelowTradeTicks)){
			// Tick-based activations produce no limit-price warnings for either side.
			if(getSide().equals(BuySell.Buy)){
				//TODO: warn if limit price is at bid or above?
			}else{
				//TODO: warn if limit price is at ask or below?
			}
		}
		
		// The caller adds these results to the warnings list, so nothing returned here can fail
		// validation.
		return retval;
	}
}
