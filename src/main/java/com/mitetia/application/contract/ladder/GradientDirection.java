package com.mitetia.application.contract.ladder;

/**
 * Direction of the volume bar gradient of a ladder column (stored by constant name).
 */
public enum GradientDirection
{
	None,
	LefToRight,
	RightToLeft
}
