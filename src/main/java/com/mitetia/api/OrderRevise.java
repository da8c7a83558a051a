package com.mitetia.api;

import com.mitetia.api.accounts.Order;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Order revise action. Holds the revisions for one or more orders:
 *   - NewLimitPrice
 *   - NewMaxShow
 *   - NewStopPrice
 *   - NewTrailPrice
 *   - NewVolume 
 * 
 * A revision can also request a pull by setting the PullOrder variable to true.
 */
public class OrderRevise extends OrderAction implements Serializable
{

	/**
	 * Revision information corresponding to a single base order, with potentially
	 * multiple linked orders.
	 */
	public static class Revision implements Serializable {

		public Price NewLimitPrice;
		public Integer NewMaxShow;
		public Price NewStopPrice;
		public Price NewTrailPrice;
		public Integer NewVolume;
		public final String OrderID;
		
		/**
		 * Revisions which represent linked orders.
		 */
		public List<Revision> LinkedOrders = new ArrayList<Revision>();
		
		/**
		 * Order is transient. A deserialized Revision keeps OrderID but has a null Order, and the
		 * getters of OrderRevise that read Order need it to be set.
		 */
		public transient Order Order;
		
		public boolean PullOrder;
		
		/**
		 * OrderID is fixed from the base order here. It does not follow later changes to the Order
		 * field.
		 */
		public Revision(Order baseOrder){
			OrderID = baseOrder.getUniqueID();
			Order = baseOrder;
		}
	}
	
	public List<Revision> Revisions = new ArrayList<Revision>();
	public final Market Market;
	public final String AccountID;
	
	public OrderRevise(String accountID, Market market){
		AccountID = accountID;
		Market = market;
	}
	
	/**
	 * @return Returns the aggregate full summary of an order type, taking into account
	 * the revisions that would be made. Hypothetical in nature - does not actually
	 * submit a revision.
	 * Note that this ignores any linked order revisions that have been added.
	 */
	public String getFullOrderTypeSummary(){
		
		if(Revisions.size() > 0){
			int workingVolume = 0, doneVolume = 0;
			for(Revision revise : Revisions){
				workingVolume += revise.Order.getWorkingVolume();
				doneVolume += revise.Order.getTotalFillVolume();
			}
			//use the values on the first revision's order
			Revision firstRevise = Revisions.get(0);
			Price limitPx, stopPx;
			limitPx = firstRevise.NewLimitPrice;
			stopPx = firstRevise.NewStopPrice;
			
			return Order.getFullOrderTypeSummary(Market,
					firstRevise.Order.getSide(), firstRevise.Order.getPriceType(),
					firstRevise.Order.getTimeType(),
					workingVolume, limitPx, stopPx, doneVolume);
		}else{
			return "";
		}
	}

	@Override
	public boolean getReadyToValidate(){
		// An empty Revisions list makes validate() stop early. Without this, the getters below
		// would throw, because they all read Revisions.get(0).
		return (Revisions.size() > 0);
	}
	
	/**
	 * @see OrderAction#getMarket()
	 */
	@Override
	public Market getMarket(){
		return Market;
	}

	/**
	 * Side of the first revision's order.
	 * @see OrderAction#getSide()
	 */
	@Override
	public BuySell getSide(){
		// Side, price type, time type and activation come from the order being revised. Volume,
		// max show and prices come from the revision itself; a null volume falls back to the order's.
		return Revisions.get(0).Order.getSide();
	}

	/**
	 * Price type of the first revision's order.
	 * @see OrderAction#getPriceType()
	 */
	@Override
	public PriceType getPriceType(){
		return Revisions.get(0).Order.getPriceType();
	}

	/**
	 * Time type of the first revision's order.
	 * @see OrderAction#getTimeType()
	 */
	@Override
	public TimeType getTimeType(){
		return Revisions.get(0).Order.getTimeType();
	}

	/**
	 * Currently only getting the first revision's volume.
	 * @see OrderAction#getVolume()
	 */
	@Override
	public int getVolume(){
		// A null volume leaves the order's volume as is, so its current volume is reported.
		if(Revisions.get(0).NewVolume != null){
			return Revisions.get(0).NewVolume;
		}else{
			return Revisions.get(0).Order.getCurrentVolume();
		}
	}

	/**
	 * Currently only getting the first revision's max show.
	 * @see OrderAction#getMaxShow()
	 */
	@Override
	public int getMaxShow(){
		// A null max show is reported as 0, which passes both max show checks.
		if(Revisions.get(0).NewMaxShow != null){
			return Revisions.get(0).NewMaxShow;
		}else{
			return 0;
		}
	}

	/**
	 * Currently only getting the first revision's limit price.
	 * @see OrderAction#getLimitPrice()
	 */
	@Override
	public Price getLimitPrice(){
		// A null value here fails validation for order types that need a limit price. A revision
		// of a Limit order must therefore carry the limit price even when it does not change.
		return Revisions.get(0).NewLimitPrice;
	}

	/**
	 * Currently only getting the first revision's stop price.
	 * @see OrderAction#getStopPrice()
	 */
	@Override
	public Price getStopPrice(){
		return Revisions.get(0).NewStopPrice;
	}

	/**
	 * Currently only getting the first revision's trail price.
	 * @see OrderAction#getTrailPrice()
	 */
	@Override
	public Price getTrailPrice(){
		return Revisions.get(0).NewTrailPrice;
	}

	/**
	 * @see OrderAction#getActivationType()
	 */
	@Override
	public ActivationType getActivationType(){
		return Revisions.get(0).Order.getActivationType();
	}
	
	/**
	 * Also validates the linked revisions of the first revision and adds
	 * their messages to this one.
	 * @see OrderAction#validate(MarketDataSnapshot)
	 */
	@Override
	public boolean validate(MarketDataSnapshot snapshot){
		// super.validate() always stores a new list, so adding linked messages to it below is
		// possible. Each linked revision is validated as the first revision of its own action. Its
		// own order's types are used, and its own linked orders are checked in turn.
		boolean retval = super.validate(snapshot);
		if(Revisions.size() > 0){
			for(Revision linkedRevise : Revisions.get(0).LinkedOrders){
				OrderRevise linkedAction = new OrderRevise(AccountID, Market);
				linkedAction.Revisions.add(linkedRevise);
				boolean subRetval = linkedAction.validate(snapshot);
				if(subRetval == false){
					// Linked messages are merged only when the linked validation fails, and they
					// follow this revision's own messages.
					mValidationMessages.addAll(linkedAction.mValidationMessages);
				}
				retval &= subRetval;
			}
		}
		return retval;
	}

	/**
	 * @see OrderAction#requiresTicket()
	 */
	@Override
	public boolean requiresTicket(){
		return false;
	}
}
