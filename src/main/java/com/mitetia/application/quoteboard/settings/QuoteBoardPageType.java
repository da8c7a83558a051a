/*
 * Lists the two kinds of quote-board page, each with a numeric value and a localization key for
 * its title, and maps numeric values back to constants.
 */
package com.mitetia.application.quoteboard.settings;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

public enum QuoteBoardPageType {

        Custom(0, "quoteboard_page_type_custom"),

        Automatic(1, "quoteboard_page_type_automatic");

        private final int value;
        private final String title_loc;

        /**
         * Built once in the static block, mapping each numeric value back to its constant for get.
         */
        private static Map<Integer, QuoteBoardPageType> map = new HashMap<>();

        static {
            for (QuoteBoardPageType valueType : QuoteBoardPageType.values()) {
                map.put(valueType.getValue(), valueType);
            }
        }

        QuoteBoardPageType(int value, String descriptionID) {
            this.value = value;
            title_loc = descriptionID;
        }

        public int getValue(){
            return value;
        }

        public String getTitle(){
            return Resource.localizeString(title_loc);
        }

        public static QuoteBoardPageType get(int value) {
            QuoteBoardPageType pageType = map.get(value);
            // Unknown values fall back to Custom, so get(5), for example, returns Custom.
            return (pageType == null)? Custom : pageType; // default value.
        }

        @Override
        public String toString(){
            // Returns the constant name, not the localized title that getTitle gives.
            return name();
        }

    }
