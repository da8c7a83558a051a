/*
 * Names the two connection categories, ExecuteAndQuote and ChartData, that a ConnectionConfig
 * carries.
 */
package com.mitetia.connection;

public enum ConnectionClass
{
	ExecuteAndQuote,
	ChartData;
}
