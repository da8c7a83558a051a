/*
 * Moving-average kinds, each with a numeric value and a resource key that getDescription
 * localizes. A static map filled when the class loads lets get turn a number back into its
 * constant, returning null for a number none carries, such as 12. ZeroLagEMA, EPMA and SWMA are
 * marked with RequiresRole(UserRole.NotAllowed).
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Resource;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;

import java.util.HashMap;
import java.util.Map;

public enum MAType
{
	SMA(0, "matype_SMA"),
	EMA(1, "matype_EMA"),
	SMMA(2, "matype_SMMA"),
	
	@RequiresRole(UserRole.NotAllowed)
	ZeroLagEMA(3, "matype_ZerolagEMA"),
	LWMA(4, "matype_LWMA"),
	WilderMA(5, "matype_WilderMA"),
	LSMA(6, "matype_LSMA"),
	
	@RequiresRole(UserRole.NotAllowed)
	EPMA(7, "matype_EPMA"),
	TMA(8, "matype_TMA"),
	
	@RequiresRole(UserRole.NotAllowed)
	SWMA(9, "matype_SWMA"),
	HMA(10, "matype_HMA"),
	Adaptive(11, "matype_Adaptive");

	private MAType(int value, String strId)
	{
        this.value = value;
		this.descr_log = strId;
    }
	
	private final int value;
	private final String descr_log;
	
    public int getValue() { return value; }
    public String getDescription() { return Resource.localizeString(descr_log); }
    
    private static Map<Integer, MAType> map = new HashMap<>();
	static
	{
		for (MAType val : MAType.values()) map.put(val.getValue(), val);
	}
	
	public static MAType get(int value)
	{
		return map.get(value);
	}
}
