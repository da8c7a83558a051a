package com.mitetia.application.configuration;

/**
 * The kind of preference editor built for a property (see PropertyConfig.editor).
 */
public enum EditorType
{
	/** The editor implied by the field's type. */
	Default,
	/** Shown read-only, without an editor. */
	None,
	Switch,
	ColorPicker,
	Slider,
	VolumeSlider,
	SessionTime,
	SoundPicker,
	PivotScriptEditor,
	NotificaitonAccountsPicker,
	Button,
	BarIntervalPicker
}
