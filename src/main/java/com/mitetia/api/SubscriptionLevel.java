package com.mitetia.api;

import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.util.MarketUtil;

public class SubscriptionLevel
{
    /// <summary>
    /// The unique ID of the market
    /// </summary>
    public final String MarketID;

    /// <summary>
    /// Represents the worst requested depth buffer.
    /// </summary>
    private DepthBuffer depthBuffer;

    /// <summary>
    /// Represents the worst requested depth levels.
    /// </summary>
    private DepthLevels depthLevels;

    /// <summary>
    /// Initializes a new subscription level object.
    /// </summary>
    /// <param name="marketID">The unique ID of the market</param>
    public SubscriptionLevel(String marketID)
    {
        // Starts at the lowest request: no depth buffer and best level only.
        depthBuffer = DepthBuffer.NoSubscription;
        depthLevels = DepthLevels.BestOnly;

        MarketID = marketID;
    }

    /// <summary>
    /// Changes the subscription depth buffer and levels to the specified or worse.
    /// </summary>
    /// <param name="buffer">depth buffer</param>
    /// <param name="levels">depth levels</param>
    public void update(DepthBuffer buffer, DepthLevels levels)
    {
        // Each request is merged with the stored value through depthSubscribeAtLeast instead of
        // being assigned. The stored level therefore reflects every request made so far, not just
        // the last one.
        depthBuffer = MarketUtil.depthSubscribeAtLeast(buffer, depthBuffer);
        depthLevels = MarketUtil.depthSubscribeAtLeast(levels, depthLevels);
    }

    /// <summary>
    /// Gets the worst requested depth buffer.
    /// </summary>
    public DepthBuffer getDepthBuffer()
    {
        return depthBuffer;
    }

    /// <summary>
    /// Gets the worst requested depth levels.
    /// </summary>
    public DepthLevels getDepthLevels()
    {
        return depthLevels;
    }

    @Override
    public String toString()
    {
        return MarketID + " [" + depthBuffer + "/" + depthLevels + "]";
    }
}
