/*
 * Supplies order tickets to an Android list, either a single new-order submission or one row per
 * revision of an existing order. The constructor chosen leaves exactly one of the two request
 * fields non-null, and every adapter method branches on which one is set. getItemViewType and
 * getView apply the same link test, so the view class created for a row (standard, OCO or AutoOCO)
 * matches the type reported for it. getView then fills the view through IOrderTicketView, and the
 * service connection is passed unchanged into each view it creates.
 */
package com.mitetia.t4android.orderticket;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.definitions.OrderLink;

public class OrderTicketListAdapter extends BaseAdapter
{
    public static final String TAG = "OrderTicketListAdapter";

    /**
     * Row type codes returned by getItemViewType; Android uses them to decide which recycled views
     * may be reused for a row.
     */
    private static final int ORDER_TICKET_TYPE_STANDARD = 0;
    private static final int ORDER_TICKET_TYPE_OCO = 1;
    private static final int ORDER_TICKET_TYPE_AUTOOCO = 2;

    private OrderSubmit     mOrderSubmit;
    private OrderRevise     mOrderRevise;

    private IServiceConnect mServiceConnect;

    /**
     * Submit mode: mOrderRevise stays null, so the adapter shows a single row for this order.
     */
    public OrderTicketListAdapter(OrderSubmit orderSubmit, IServiceConnect serviceConnect)
    {
        mServiceConnect = serviceConnect;

        mOrderSubmit = orderSubmit;
    }

    /**
     * Revise mode: mOrderSubmit stays null, and each entry in the request's Revisions list becomes
     * a row.
     */
    public OrderTicketListAdapter(OrderRevise orderRevise, IServiceConnect serviceConnect) {
        mServiceConnect = serviceConnect;

        mOrderRevise = orderRevise;
    }

    @Override
    public int getViewTypeCount()
    {
        // Number of distinct row layouts: one when submitting, three (standard, OCO, AutoOCO) when
        // revising, and zero when neither request was given.
        if(mOrderSubmit != null)
            return 1;
        else if(mOrderRevise != null)
            return 3;
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        if(mOrderSubmit != null)
        {
            // In submit mode the type ignores position and follows only the order's link.
            if(mOrderSubmit.Link.equals(OrderLink.OCO))
                return ORDER_TICKET_TYPE_OCO;
            else if(mOrderSubmit.Link.equals(OrderLink.AutoOCO))
                return ORDER_TICKET_TYPE_AUTOOCO;
            else
                return ORDER_TICKET_TYPE_STANDARD;
        }
        else if(mOrderRevise != null)
        {
            OrderRevise.Revision revision = mOrderRevise.Revisions.get(position);
            // A revision counts as OCO only with exactly one linked order, and as AutoOCO only
            // with exactly two. For example, an OCO order whose LinkedOrders list is empty falls
            // through to the standard type.
            if(revision.Order.getOrderLink().equals(OrderLink.OCO) && revision.LinkedOrders.size() == 1)
                return ORDER_TICKET_TYPE_OCO;
            else if(revision.Order.getOrderLink().equals(OrderLink.AutoOCO) && revision.LinkedOrders.size() == 2)
                return ORDER_TICKET_TYPE_AUTOOCO;
        }
        return ORDER_TICKET_TYPE_STANDARD;
    }

    /**
     * @see BaseAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        // Submit mode always yields one row, and revise mode yields one row per revision.
        if(mOrderSubmit != null)
            return 1;
        else if(mOrderRevise != null)
            return mOrderRevise.Revisions.size();
        else
            return 0;
    }

    /**
     * @see BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        if(mOrderSubmit != null)
            return mOrderSubmit;
        else if(mOrderRevise != null)
            return mOrderRevise.Revisions.get(position);
        else
            return null;
    }

    /**
     * @see BaseAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * @param position
     *            - the position of the order ticket within the list of order tickets.
     * @return OrderTicketView - the View for the order ticket.
     * @see BaseAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// In revise mode a recycled view is told to refresh its revision order before it is
    	// repopulated below.
    	if (convertView != null) {
    		// The cast requires every view handed back by the list to implement IOrderTicketView,
    		// which holds for the three classes this adapter creates.
    		IOrderTicketView otView = (IOrderTicketView) convertView;
    		if (mOrderRevise != null)
    			otView.updateRevisionOrder();
    	}

        // Initialize the view for the row if needed
        if (convertView == null)
        {
        	if(mOrderSubmit != null) {
        		if(mOrderSubmit.Link.equals(OrderLink.OCO))
        			convertView = new OrderTicketViewOCO(parent.getContext(), mServiceConnect);
        		else if(mOrderSubmit.Link.equals(OrderLink.AutoOCO))
        			convertView = new OrderTicketViewAutoOCO(parent.getContext(), mServiceConnect);
        		else
        			convertView = new OrderTicketView(parent.getContext(), mServiceConnect);
        	}
        	else if(mOrderRevise != null) {
        		OrderRevise.Revision revision = mOrderRevise.Revisions.get(position);
        		// Same link and linked-order count test as getItemViewType, so the class created
        		// here agrees with the type reported for this row.
        		if(revision.Order.getOrderLink().equals(OrderLink.OCO) && revision.LinkedOrders.size() == 1)
        			convertView = new OrderTicketViewOCO(parent.getContext(), mServiceConnect);
				else if(revision.Order.getOrderLink().equals(OrderLink.AutoOCO) && revision.LinkedOrders.size() == 2)
					convertView = new OrderTicketViewAutoOCO(parent.getContext(), mServiceConnect);
        		else
        			convertView = new OrderTicketView(parent.getContext(), mServiceConnect);
        	}
        }

        // convertView is still null here only when neither request was supplied, and in that case
        // null is returned.
        if (convertView != null) {
			IOrderTicketView orderTicketView = (IOrderTicketView) convertView;

			// Update the order ticket view
			if (mOrderSubmit != null) {
				orderTicketView.displayOrderSubmit(mOrderSubmit);
			} else if (mOrderRevise != null) {
				// The whole revise request is passed along with the position, so the view selects
				// its own revision from it.
				orderTicketView.displayOrderRevise(mOrderRevise, position);
			}
		}

        return convertView;
    }
}
