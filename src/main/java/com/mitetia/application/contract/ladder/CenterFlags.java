package com.mitetia.application.contract.ladder;

/**
 * Options of a ladder re-centre request (used as an EnumSet).
 */
public enum CenterFlags
{
	/** The request is due to a depth update. */
	DepthUpdate,
	/** Force the re-centring scroll. */
	Force
}
