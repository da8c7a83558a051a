package com.mitetia.application.chart;

/**
 * The feedback shown on a chart while an order handle is touched or dragged to revise its price.
 */
public enum PriceFeedbackType
{
	None,
	/** The order's price is highlighted. */
	Spotlight,
	/** A long press indicates the order can be dragged. */
	DragReviseIndicate,
	DragReviseStart,
	/** The handle is being dragged to a new price. */
	DragReviseDrag,
	/** The handle is dragged onto the value scale, where lifting cancels the revision. */
	DragReviseDragCancel,
	/** The revision to the dragged price awaits confirmation. */
	DragReviseConfirm
}
