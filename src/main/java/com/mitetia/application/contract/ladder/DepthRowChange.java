package com.mitetia.application.contract.ladder;

/**
 * The cells of a ladder row changed by an update (used as an EnumSet).
 */
public enum DepthRowChange
{
	Price,
	Bid,
	Offer,
	Trade,
	Total,
	MyBid,
	MyOffer
}
