package com.mitetia;

/**
 * Client-side wrapper for accessing static resource localized strings to support
 * abstraction of our business logic from platform-specific technology.
 */
public class Resource {
    /**
     * Wrapper interface for retrieving a loclaized string.
     */
    public interface StringLocalizer {
        /**
         * Retrieve a given string that is localized based on the current device language.
         * @param message Message to be localized.
         */
        String localizeString(String message);
    }

    /**
     * Stays null until Host.registerHostInterface assigns the host's localizer.
     */
    public static StringLocalizer stringLocalizer = null;

    /**
     * Without a localizer the input is returned unchanged, so untranslated text still displays.
     */
    public static String localizeString(String message){
        if(stringLocalizer == null)
            return message;
        return stringLocalizer.localizeString(message);
    }
}
