package com.mitetia.application.settings;

/**
 * The UI theme.
 */
public enum DisplayTheme
{
	Light,
	Dark
}
