package com.talnolio.javarebel;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * Facilitates retrieval of reason phrases for HTTP status codes.
 * Delegates the actual reason phrases to {@code EnglishReasonPhraseCatalog} from Apache HttpComponents.
 */
public final class HttpReasons {
    
    /**
     * @return HTTP status reason phrase for the given status code, or {@code null} if unknown
     */
    public static String getReasonPhrase(int statusCode) {
        // Codes outside 100–599 return null here because the catalog rejects them with an
        // exception. Unknown codes inside the range also give null.
        if (statusCode < 100 || statusCode >= 600) {
            return null;
        }
        else {
            return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH);
        }
    }
}
