package com.mitetia.application.contract.ladder;

/**
 * The kind of a depth entry.
 */
public enum DepthType
{
	LastTrade
}
