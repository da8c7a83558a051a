package com.mitetia.api;

import com.mitetia.Resource;

import java.util.Locale;

public class Password
{
    /**
     * This is a process-wide flag shared by every caller. It starts true until setComplexity
     * changes it.
     */
    private static boolean sComplexity = true;

    /**
     * Static-only utility, so it is never instantiated.
     */
    private Password()
    {
    }

    /**
     * Set the system complexity rules.
     * @param complexity True to enforce complex password rules.
     */
    public static void setComplexity(boolean complexity) {
        sComplexity = complexity;
    }

    /**
     * Returns the system complexity rules:
     *
     * @return True - enforce complex password rules, False - enforce fixed complexity.
     */

    public static boolean getComplexity() {
        return sComplexity;
    }


    /**
     * This method checks the strength of the new password and will return a warning
     * as to why the password does not meet the current minimum rules.  The rules will
     * vary depending on the whether the server has enabled Complexity.  If the password
     * is acceptable, a blank message is returned.
     * @param password  The new password being checked.
     * @param username  The account user name so we can do a simply check to ensure the password is not related to the name.
     * @return empty string if password is ok, otherwise text with the warning.
     */
    public static String checkComplexity(String password, String username)
    {
        // Get a 'trimmed' password so we don't mess with the callers copy
        String _password = password.trim();

        // Server is using complex password rules...
        if (sComplexity)
        {
            // All password match patterns.
            if (_password.length() < 8)
            {
                // Length is measured after trim, so leading and trailing spaces do not count
                // toward the 8-character minimum. Rules are checked in order, and only the first
                // failure's message is returned. Neither argument may be null.
                return Resource.localizeString("pwdchg_warn_complexity_length");
            }
            // Zero categories may be missing: uppercase, lowercase, digit and other must all
            // appear.
            if (!checkCategories(_password, 0))
            {
                return Resource.localizeString("pwdchg_warn_complexity_cats_complex");
            }
            if (!checkUsername(_password, username))
            {
                return Resource.localizeString("pwdchg_warn_complexity_username_fragments");
            }
            if (!checkRepeating(_password))
            {
                return Resource.localizeString("pwdchg_warn_complexity_repeating_fragments");
            }

            // Password is ok
        }
        else // Server does not have password complexity enabled...
        {
            if (_password.length() < 8)
            {
                return Resource.localizeString("pwdchg_warn_complexity_length");
            }
            // Up to two categories may be missing. For example, "abcd1234" (lowercase and digit)
            // passes here but fails the complex rule.
            if (!checkCategories(_password, 2))
            {
                return Resource.localizeString("pwdchg_warn_complexity_cats");
            }
            if (!checkUsername(_password, username))
            {
                return Resource.localizeString("pwdchg_warn_complexity_username_fragments");
            }
            if (!checkRepeating(_password))
            {
                return Resource.localizeString("pwdchg_warn_complexity_repeating_fragments");
            }

            // Password is good
        }

        // An empty result means the password is acceptable.
        return "";

    }

    private static boolean checkCategories(String password, int missingMaxNbre)
    {
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        boolean other = false;
        int missingNbre = 0;
        // Each character lands in exactly one category. Anything that is not upper, lower or
        // digit, including a space or punctuation, counts as other.
        for (int i = 0; i < password.length(); i++)
        {
            char c = password.charAt(i);
            if (Character.isUpperCase(c))
            {
                upper = true;
            } else if (Character.isLowerCase(c))
            {
                lower = true;
            } else if (Character.isDigit(c))
            {
                digit = true;
            } else
            {
                other = true;
            }

        }
        if (!upper)
        {
            missingNbre++;
        }
        if (!lower)
        {
            missingNbre++;
        }
        if (!digit)
        {
            missingNbre++;
        }
        if (!other)
        {
            missingNbre++;
        }

        return (missingNbre <= missingMaxNbre);

    }

    private static boolean checkUsername(String password, String username)
    {
        // The comparison is case-insensitive, using the default locale.
        password = password.toUpperCase(Locale.getDefault());
        username = username.toUpperCase(Locale.getDefault());
        // Searches for the two-character username fragments starting at 0 through length-4. A
        // username shorter than 4 characters never matches.
        for (int i = 0; i < username.length() - 3; i++)
        {
            if (password.indexOf(username.substring(i, i + 2)) >= 0)
            {
                return false;
            }
        }

        return true;

    }

    private static boolean checkRepeating(String password)
    {
        password = password.toUpperCase(Locale.getDefault());

        for (int i = 0; i < password.length() - 3; i++)
        {
            // The search starts at i+1, so overlapping repeats count. "AAAA5678" fails at i=0, and
            // "ABAB1234" fails because "AB" recurs at index 2.
            if (password.indexOf(password.substring(i, i + 2), i + 1) >= 0)
            {
                return false;
            }
        }

        return true;

    }
}
