/*
 * Base configuration for drawing tools, holding which panel types a tool shows on and the UID of
 * the study it attaches to. Subclasses add their own properties and names.
 */
package com.mitetia.t4android.chart.drawingtools;

import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.MaintainUID;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.t4android.chart.IPanel;

import java.util.EnumSet;

/**
 * This object configures a DrawingTool.
 *
 */
@MaintainUID
public abstract class DrawingToolConfigurable extends Configurable {

    protected DrawingToolConfigurable(String name) {
        super(name);
    }

    /**
     * Starts empty, so a tool shows on no panel until a set is assigned.
     */
    @PropertyConfig(name = "tool_color", description = "empty", idx = -100)
    public EnumSet<IPanel.PanelType> Panels = EnumSet.noneOf(IPanel.PanelType.class);

    @PropertyConfig(name = "tool_color", description = "empty", idx = -99)
    public String StudyUID = "";
}
