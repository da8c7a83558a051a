package com.mitetia.application.contract.ladder.pricescale;

import com.mitetia.api.PriceVolume;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.contract.ladder.DepthRowChange;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.application.contract.ladder.LadderRowData;
import com.mitetia.application.contract.ladder.PriceDepth;
import com.mitetia.application.contract.ladder.PriceFlags;
import com.mitetia.application.contract.ladder.PriceHighlight;
import com.mitetia.definitions.ImpliedPriceType;
import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.Range;
import com.mitetia.util.ValueCompare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * Scale whose indexes count only prices that carry depth, a last trade, a working order or a
 * highlight, so empty price levels between them take no row. The offer side counts up from 1 and
 * the bid side down from -1; 0 is used only for a trade row between the books.
 */
public class DepthPriceScale extends PriceScale {

	/**
	 * One candidate row: its price, the DepthRowChange flags saying why it is kept, and the volume
	 * that counts as tradeable under the chosen implied price type.
	 */
	private class DepthPrice {

		public final Price Price;
		public EnumSet<DepthRowChange> Flags = EnumSet.noneOf(DepthRowChange.class);
		public int TradeableBidVolume = 0;
		public int TradeableOfferVolume = 0;

		public DepthPrice(Price price) {
			Price = price;
		}

	}

	private HashMap<Integer, Price> mScalePrices = new HashMap<Integer, Price>();
	private HashMap<Price, Integer> mPriceIndexes = new HashMap<Price, Integer>();

	public DepthPriceScale(boolean isPlaceholder, IMarketConversion market, Range<Integer> plotRange, int intervalSize) {
		super(isPlaceholder, market, plotRange, intervalSize);
	}

	@Override
	public int centerOnPrice(Price price) {
		// Depth indexes are not price increments, so this replaces the base centering. The pixel
		// change uses the same formula: center 10, target index 7, interval 18, scroll 5 gives
		// ((10-7)*18+5)*-1 = -59.
		int offset = 0;
		// Center on price, set offset compensation to last visible center
		Integer priceIndex = getPriceIndex(price);
		if (priceIndex != null) {
			offset = ((getScaleCenter() - priceIndex) * getIntervalSize() + getScrollOffset()) * -1;
			setScaleCenter(priceIndex);
			setScrollOffset(0);
		}
		else if (mScalePrices.size() > 0) {
			// Center on closest price
			List<Price> prices = new ArrayList<Price>(mPriceIndexes.keySet());
			// A price off the scale snaps to the nearest scale price; one below the lowest or
			// above the highest snaps to that end.
			Collections.sort(prices);
			Price matchPrice = Price.Zero;
			if (price.compareTo(prices.get(0)) < 0) {
				matchPrice = prices.get(0);
			}
			else if (price.compareTo(prices.get(prices.size() - 1)) <= 0) {
				for (int x = 1; x < prices.size(); x++) {
					if (price.compareTo(prices.get(x)) < 0) {
						// Ties go to the lower neighbour; the higher price wins only when strictly
						// closer.
						if (prices.get(x).subtract(price).compareTo(price.subtract(prices.get(x - 1))) < 0) {
							matchPrice = prices.get(x);
						}
						else {
							matchPrice = prices.get(x - 1);
						}
						break;
					}
				}
			}
			else {
				matchPrice = prices.get(prices.size() - 1);
			}
			Integer index = mPriceIndexes.get(matchPrice);
			// Without an index for the chosen price the scale falls back to index 0.
			if (index != null) {
				offset = ((getScaleCenter() - index) * getIntervalSize() + getScrollOffset()) * -1;
				setScaleCenter(index);
				setScrollOffset(0);
			} else {
				offset = ((getScaleCenter() - 0) * getIntervalSize() + getScrollOffset()) * -1;
				setScaleCenter(0);
				setScrollOffset(0);
			}
		} else {
			offset = ((getScaleCenter() - 0) * getIntervalSize() + getScrollOffset()) * -1;
			setScaleCenter(0);
			setScrollOffset(0);
		}
		return offset;
	}

	@Override
	public boolean getIsDepthScale() {
		return true;
	}

	/**
	 * Collects every price that must appear, renumbers them, and returns true when any
	 * index-to-price pairing differs from the last update, so bound rows need re-binding.
	 */
	@Override
	public boolean updateDepthPrices(DepthSnapshot snapshot, PositionWorkingOrders workingOrders, PriceHighlight highlight, ImpliedPriceType impliedPriceType) {
		HashMap<Price, DepthPrice> priceMap = new HashMap<Price, DepthPrice>();
		for (LadderRowData r : snapshot.getLadderRows()) {
			Price price = Price.fromIncrements(getMarket(), r.PriceIncrements);

			// The DepthPrice will contain the price, details of the quantity
			// tradable at that price, and any change information
			// relevant to a ladder row.  The depth info will be
			// used below to calculate correctly the visibility of
			// each price.
			DepthPrice od = new DepthPrice(price);
			// Volumes depend on impliedPriceType, so one snapshot can give different rows under
			// different implied settings.
			od.TradeableBidVolume = r.getDisplayableBids(impliedPriceType);
			od.TradeableOfferVolume = r.getDisplayableOffers(impliedPriceType);

			// Summarise bids and offers as we go
			// Visibility logic is done later
			if (od.TradeableBidVolume > 0) {
				od.Flags.add(DepthRowChange.Bid);
			}

			if (od.TradeableOfferVolume > 0) {
				od.Flags.add(DepthRowChange.Offer);
			}

			if (od.TradeableBidVolume > 0 || od.TradeableOfferVolume > 0) {
				// Always include rows with tradeable orders
				priceMap.put(od.Price, od);
			}
			else {
				// No tradeable orders, check the row flags to see if
				// we need to keep the row on the ladder regardless of depth
				if ((r.Flags & PriceFlags.SettlementPrice) != 0) {
					priceMap.put(od.Price, od);
				}
				if ((r.Flags & PriceFlags.HighPrice) != 0) {
					priceMap.put(od.Price, od);
				}
				if ((r.Flags & PriceFlags.LowPrice) != 0) {
					priceMap.put(od.Price, od);
				}
				if ((r.Flags & PriceFlags.AvgOpenPriceLong) != 0) {
					priceMap.put(od.Price, od);
				}
				if ((r.Flags & PriceFlags.AvgOpenPriceShort) != 0) {
					priceMap.put(od.Price, od);
				}
			}
		}

		PriceDepth lastTrade = snapshot.getLastTrade();
		// Only a trade with positive volume pins its price; an existing row just gains the Trade
		// flag.
		if (!lastTrade.isEmpty() && lastTrade.Volume > 0) {
			// Ensure a data object for the price row
			// Tag the data object with the change type
			DepthPrice dp = priceMap.get(lastTrade.Price);
			if (dp != null) {
				dp.Flags.add(DepthRowChange.Trade);
			}
			else {
				// Add a new dp for the lastTrade price
				dp = new DepthPrice(lastTrade.Price);
				dp.Flags.add(DepthRowChange.Trade);
				priceMap.put(dp.Price, dp);
			}
		}

		if (workingOrders != null) {
			for (PriceVolume pv : workingOrders.getBidVolumes()) {
				DepthPrice dp = priceMap.get(pv.Price);
				if (dp != null) {
					// Tag the dp with a flag to show working orders
					dp.Flags.add(DepthRowChange.MyBid);
				}
				else {
					// Add a new dp for the working order price
					dp = new DepthPrice(pv.Price);
					dp.Flags.add(DepthRowChange.MyBid);
					priceMap.put(dp.Price, dp);
				}
			}
			for (PriceVolume pv : workingOrders.getOfferVolumes()) {
				DepthPrice dp = priceMap.get(pv.Price);
				if (dp != null) {
					// Tag the dp object with a flag to show working orders
					dp.Flags.add(DepthRowChange.MyOffer);
				}
				else {
					// Add a new dp for the working order price
					dp = new DepthPrice(pv.Price);
					dp.Flags.add(DepthRowChange.MyOffer);
					priceMap.put(dp.Price, dp);
				}
			}
		}

		// Highlight rows get no flags and zero volume, so the liquidity scan treats them as
		// neither bid nor offer.
		if (highlight.HighlightBidOffer) {
			// Make sure the bid and offer highlight rows are always present
			if (highlight.BidHighlightPrice != null) {
				DepthPrice dp = priceMap.get(highlight.BidHighlightPrice);
				if (dp == null) {
					dp = new DepthPrice(highlight.BidHighlightPrice);
					priceMap.put(dp.Price, dp);
				}
			}
			if (highlight.OfferHighlightPrice != null) {
				DepthPrice dp = priceMap.get(highlight.OfferHighlightPrice);
				if (dp == null) {
					dp = new DepthPrice(highlight.OfferHighlightPrice);
					priceMap.put(dp.Price, dp);
				}
			}
		}

		// Calculate and store
		// This is where ebbs and flows of liquidity are analysed, and the visibility
		// of each price is determined

		// Call to UpdateDepthPrices updates mPriceIndexes and mScalePrices.
		// Compare result with mScalePrices and mPriceIndexes before update
		// to determine difference and indicate to caller if ladder should be re-bound
		HashMap<Integer, Price> oldScalePrices = mScalePrices;
		HashMap<Price, Integer> oldPriceIndexes = mPriceIndexes;
		// Fresh maps are assigned first so the old ones stay intact for the comparison;
		// UpdateDepthPrices fills whichever maps are current.
		mScalePrices = new HashMap<Integer, Price>();
		mPriceIndexes = new HashMap<Price, Integer>();
		UpdateDepthPrices(new ArrayList<DepthPrice>(priceMap.values()));

		if (oldScalePrices.size() != mScalePrices.size() || oldPriceIndexes.size() != mPriceIndexes.size()) {
			return true;
		}

		// Compare same price value at index.
		for (Integer index: mScalePrices.keySet()) {
			Price oldPrice = oldScalePrices.get(index);
			if (oldPrice == null || !oldPrice.equals(mScalePrices.get(index))) {
				return true;
			}
		}

		// Compare same index value at price.
		for (Price price: mPriceIndexes.keySet()) {
			Integer oldIndex = oldPriceIndexes.get(price);
			if (oldIndex == null || !ValueCompare.Equals(oldIndex, mPriceIndexes.get(price))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The cursor scans and numbering below assume row 0 holds the highest price, so higher scale
	 * indexes mean higher prices.
	 */
	private void UpdateDepthPrices(List<DepthPrice> ladderRows) {
		// Sort rows by descending price.
		// Note: Does NOT contain price slots between ladder rows.
		ladderRows.sort(new Comparator<DepthPrice>() {
			@Override
			public int compare(DepthPrice left, DepthPrice right) {
				return right.Price.compareTo(left.Price);
			}
		});

		int startIndex = 0;

		// Start search index for onBook row denoting start of offer liquidity. Searching downwards.
		int offerBookIndex = ladderRows.size();
		// Start search index for onBook row denoting end of bid liquidity. Searching upwards.
		int bidBookIndex = startIndex - 1;
		int offerBookVolume = 0;
		int bidBookVolume = 0;

		// The following code finds contiguous regions of bids and/or offers,
		// which is recognised by the rows having no liquidity
		// between the bid and offer regions proper.

		// Find the next bid row with depth
		IndexVolume liquidity = FindNextBidPrice(ladderRows, bidBookIndex, bidBookVolume);
		bidBookIndex = liquidity.Index;
		bidBookVolume = liquidity.Volume;

		// Find the next offer row with depth
		liquidity = FindNextOfferPrice(ladderRows, offerBookIndex, offerBookVolume);
		offerBookIndex = liquidity.Index;
		offerBookVolume = liquidity.Volume;

		// While the bidBookIndex is less than or equal to the offerBookIndex,
		// match bid volume against offer volume to determine how this flow of
		// liquidity affects the visibility of each price.
		while (bidBookIndex <= offerBookIndex && bidBookIndex < ladderRows.size() && offerBookIndex >= 0) {
			if (bidBookVolume == offerBookVolume) {
				// this is the nicest case, we've got a place for every bid volume order directly
				// opposite every offer volume order and vice-versa
				// New best bid liquidity row discovered
				liquidity = FindNextBidPrice(ladderRows, bidBookIndex, bidBookVolume);
				bidBookIndex = liquidity.Index;
				bidBookVolume = liquidity.Volume;

				// New best offer liquidity row discovered
				liquidity = FindNextOfferPrice(ladderRows, offerBookIndex, offerBookVolume);
				offerBookIndex = liquidity.Index;
				offerBookVolume = liquidity.Volume;
			}
			else if (bidBookVolume > offerBookVolume) {
				// Remainder of volume of excess bid order is left over
				bidBookVolume -= offerBookVolume;
				// Epand offerBookIndex exposing tradable row(s)
				liquidity = FindNextOfferPrice(ladderRows, offerBookIndex, offerBookVolume);
				offerBookIndex = liquidity.Index;
				offerBookVolume = liquidity.Volume;
			}
			else {
				// Remainder of volume of excess offer order is left over
				offerBookVolume -= bidBookVolume;
				// Epand bidBookIndex exposing tradable row(s)
				liquidity = FindNextBidPrice(ladderRows, bidBookIndex, bidBookVolume);
				bidBookIndex = liquidity.Index;
				bidBookVolume = liquidity.Volume;
			}
		}

		mScalePrices.clear();
		mPriceIndexes.clear();

		// Map the rows onto scale indexes.
		// Find trade - this is used to keep a trade-only row between the books visible
		int bidOffset = 0;
		// Only the first row strictly between the cursors whose sole flag is Trade counts. Moving
		// offerBookIndex to just above it gives that row index 0, and rows between the old cursor
		// and it join the offer side. Without one, index 0 maps to no price.
		for (int x = 0; x < ladderRows.size(); x++) {
			if (x > offerBookIndex && x < bidBookIndex && ladderRows.get(x).Flags.size() == 1 && ladderRows.get(x).Flags.contains(DepthRowChange.Trade)) {
				// Make trade row visible
				offerBookIndex = x - 1;
				bidOffset = 1;
				break;
			}
		}

		// For example, with no trade row, 5 rows with offerBookIndex 1 get indexes 2, 1, -1, -2,
		// -3.
		for (int i = 0; i < ladderRows.size(); i++) {
			if (i <= offerBookIndex) {
				// Normal case
				int visiblePriceIndex = offerBookIndex - i + 1;
				mScalePrices.put(visiblePriceIndex, ladderRows.get(i).Price);
				mPriceIndexes.put(ladderRows.get(i).Price, visiblePriceIndex);
			} else {
				// Add 1 to the visible price index only if a trade row was found between the books
				int visiblePriceIndex = offerBookIndex - i + bidOffset;
				mScalePrices.put(visiblePriceIndex, ladderRows.get(i).Price);
				mPriceIndexes.put(ladderRows.get(i).Price, visiblePriceIndex);
			}
		}
	}

	public static class IndexVolume {
		public final int Index;
		public final int Volume;

		public IndexVolume(int index, int volume) {
			Index = index;
			Volume = volume;
		}
	}

	/**
	 * Steps down from startIndex, exclusive, to the next row with bid volume. Returns size() with
	 * volume 0 when none is left.
	 */
	private IndexVolume FindNextBidPrice(List<DepthPrice> ladderRows, int startIndex, int volumeRemaining) {
		int index = startIndex;
		int bidVolume = 0;

		if (index < ladderRows.size()) {
			do {
				// Move to the next row below and check for bid liquidity
				index++;
				if (index < ladderRows.size() && ladderRows.get(index).TradeableBidVolume > 0) {
					bidVolume = ladderRows.get(index).TradeableBidVolume;
				}
			} while (bidVolume == 0 && index < ladderRows.size());
		}

		// Index of the next bid row with liquidity (or past the end) and its volume
		return new IndexVolume(index, bidVolume);
	}

	/**
	 * Steps up from startIndex, exclusive, to the next row with offer volume. Returns -1 with
	 * volume 0 when none is left.
	 */
	private IndexVolume FindNextOfferPrice(List<DepthPrice> ladderRows, int startIndex, int volumeRemaining) {
		int index = startIndex;
		int offerVolume = 0;

		if (index >= 0) {
			do {
				// Move to the next row above and check for offer liquidity
				index--;
				if (index >= 0 && ladderRows.get(index).TradeableOfferVolume > 0) {
					offerVolume = ladderRows.get(index).TradeableOfferVolume;
				}
			} while (offerVolume == 0 && index >= 0);
		}

		// Index of the next offer row with liquidity (or before the start) and its volume
		return new IndexVolume(index, offerVolume);
	}

	@Override
	public Price getPriceForScaleIndex(int index) {
		// Returns null for any index with no row, including 0 when no trade row sits between the
		// books.
		return mScalePrices.get(index);
	}

	@Override
	public int getPriceIncrementForScaleIndex(int index) {
		Price price = getPriceForScaleIndex(index);
		if (price != null) {
			return price.toWholeIncrements(this.getMarket());
		}
		return 0;
	}

	@Override
	public Integer getPriceIndex(Price price) {
		return mPriceIndexes.get(price);
	}

}
