package com.mitetia.application.configuration;

/**
 * The user's charting entitlement. Declaration order matters: a role may use what needs its own or
 * a lower role (compared by ordinal), and NotAllowed is never available.
 */
public enum UserRole
{
	NotAllowed,
	Basic,
	Standard
}
