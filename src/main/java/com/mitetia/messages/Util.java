package com.mitetia.messages;

public class Util
{
	  // Milliseconds from 0001-01-01 to the Unix epoch; .NET ticks are 100 ns each
	  public static final long DOTNET_DATE_OFFSET = 62135596800000L;
	  public static final long DOTNET_TICK_MULTIPLIER = 10000L;
	  
	  /**
	   * The division truncates toward zero. For example, 621355968000010000 ticks gives 1 ms, and
	   * the offset 621355968000000000 alone gives 0.
	   */
	  public static long ticksToEpochMS(long ticks)
	  {
	    return (ticks - (DOTNET_DATE_OFFSET * DOTNET_TICK_MULTIPLIER)) / DOTNET_TICK_MULTIPLIER;
	  }

	  /**
	   * Inverse of ticksToEpochMS. Sub-millisecond ticks lost by that conversion are not
	   * recovered.
	   */
	  public static long epochMSToTicks(long epochMS)
	  {
	    return (epochMS * DOTNET_TICK_MULTIPLIER) + (DOTNET_DATE_OFFSET * DOTNET_TICK_MULTIPLIER);
	  }
}
