/*
 * Keeps the ordered list of drawing tools currently selected on the chart.
 */
package com.mitetia.t4android.chart.drawingtools;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the selection of drawing tools on the chart.
 */
public class ToolSelection {

	private List<DrawingTool> mSelectedTools = new ArrayList<DrawingTool>();
	
	public ToolSelection() {
		
	}
	
	public void clear() {
		this.mSelectedTools.clear();
	}
	
	/**
	 * Replaces any earlier selection with this one tool.
	 */
	public void select(DrawingTool tool) {
		this.mSelectedTools.clear();
		this.mSelectedTools.add(tool);
	}
	
	public void select(List<DrawingTool> tools) {
		this.mSelectedTools.clear();
		this.mSelectedTools.addAll(tools);
	}
	
	/**
	 * There is no duplicate check, so adding an already selected tool makes count include it
	 * twice, and remove then drops only one entry.
	 */
	public void add(DrawingTool tool) {
		this.mSelectedTools.add(tool);
	}
	
	public void remove(DrawingTool tool) {
		this.mSelectedTools.remove(tool);
	}
	
	public int count() {
		return this.mSelectedTools.size();
	}
	
	public List<DrawingTool> getSelectedTools() {
		// Returns the live list, so changes the caller makes alter the selection.
		return mSelectedTools;
	}
}
