/*
 * Declares a shared public array of five string constants.
 */
package com.talvaren.lib.network;

public final class PlaceholderStrings {
    public static final String[] placeholders = {
            "",
            "",
            "",
            "",
            "",
    };
}
