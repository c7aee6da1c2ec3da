package app.model2;

import java.io.Serializable;

/**
 * Base of the JSON models: text helpers for values the server may send as null or "null".
 */
public class BaseModel implements Serializable {

    /** null and the text "null" become "". */
    public static String safeString(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    /** True for null, blank text and the text "null". */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0 || "null".equals(s.trim());
    }
}
