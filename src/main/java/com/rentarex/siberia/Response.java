package com.rentarex.siberia;

public final class Response {
    /**
     * Empty reply as JSON string.
     */
    public static final String EMPTY_JSON = "{}";
    /**
     * Checks if reply represents empty JSON
     */
    public static boolean isEmpty(String json) {
        // Null counts as empty. The comparison is an exact case-insensitive match on "{}", so "{
        // }" is not treated as empty.
        if (json == null || json.equalsIgnoreCase(Response.EMPTY_JSON))
            return true;
        return false;
    }
}
