package com.mitetia.t4android;

/**
 * Kinds of server connection a ConnectionConfig can describe.
 */
public enum ConnectionClass
{
	ExecuteAndQuote,
	ChartData;
}
