package com.mitetia.api;

public interface IAlertManager {
	String FILL_NOTIFICATION_CLEARED_ACTION = "fill_notifications_cleared";

	void displayUserNotification(String title, String message);

	/**
	 * Plays an alert given either a sound pool ID or an AudioAlert.
	 */
	void playAudioAlert(int poolID);

	void playAudioAlert(AudioAlert audioAlert);

	void destroy();
}
