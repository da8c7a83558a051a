/*
 * Contract the ticket activity uses on each list row that implements it: it reads the new order,
 * pushes edits into revisions, forwards pull-all toggles and volume picker results, and offers
 * display methods for an order or an indexed revision.
 */
package com.mitetia.t4android.orderticket;

import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;

// Interface to be implemented on the different TicketViews
interface IOrderTicketView
{
  OrderSubmit getOrderSubmit();
  void updateRevisionOrder();
  void displayOrderRevise(OrderRevise orderRevise, int index);
  void displayOrderSubmit(OrderSubmit orderSubmit);
  void onPullAllToggled(boolean checked);
  void onVolumePickerResult(int requestCode, int volume);
}
