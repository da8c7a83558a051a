package com.mitetia.application.configuration;

/**
 * Holds one selectable value: the constant's field name plus the text shown for it.
 */
public class EnumValue
{
    public final String Value; // The Field name in enum class, not Android enum class.
    public final String DisplayName;
    public final String DisplaySummary;

    public EnumValue(String value, String displayName, String displaySummary)
    {
        Value = value;
        DisplayName = displayName;
        DisplaySummary = displaySummary;
    }
}
