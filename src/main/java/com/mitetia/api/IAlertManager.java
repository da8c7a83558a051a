package com.mitetia.api;

public interface IAlertManager {
	String FILL_NOTIFICATION_CLEARED_ACTION = "fill_notifications_cleared";

	void displayUserNotification(String title, String message);

	/**
	 * Plays an alert given either a resource ID or an AudioAlert.
	 */
	void playAudioAlert(int resourceid);

	void playAudioAlert(AudioAlert audioAlert);

	void destroy();
}
