/*
 * Host callbacks for ticket rows: the bound T4Service, a volume picker dialog, and a silent reset
 * of the pull-all switch.
 */
package com.mitetia.t4android.orderticket;

import com.mitetia.connection.T4Service;

public interface IServiceConnect
{
  T4Service getService();
  void displayVolumeDialog(int titleResourceID, int requestCode, String fieldName, int currentVolume);
  void onOrderPullStateChancelled();

}
