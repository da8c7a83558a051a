package com.mitetia.messages;

/**
 * Broad group a MessageType belongs to.
 */
public enum MessageCategory {
	None,
	Misc,
	Account,
	Order,
	Depth,
	Automation
}
