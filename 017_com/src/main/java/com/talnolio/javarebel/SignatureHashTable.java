package com.talnolio.javarebel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds method/field hashes by class name.
 */
class SignatureHashTable
{
    private final Map entries = new HashMap();

    /**
     * The per-class map is created on first put, and a repeated signature overwrites its value.
     */
    void put(String className, String signature, String value) {
        Map methods = (Map)entries.get(className);
        if (methods == null) {
            methods = new HashMap();
            entries.put(className, methods);
        }
        methods.put(signature, value);
    }

    String get(String className, String signature) {
        Map methods = (Map)entries.get(className);
        // Returns null when the class or the signature is unknown.
        return methods == null ? null : (String)methods.get(signature);
    }

    /**
     * Anonymous class names differ by their index numbers, therefore we remove those numbers.
     */
    static String stripAnonymousIndex(String name) {
        // Every '$' followed by digits becomes "#X": "a/B$1$2" gives "a/B#X#X", and "a/B$1Local"
        // gives "a/B#XLocal".
        return name.replaceAll("\\$\\d+", "#X");
    }

    /**
     * The values added to the hash buffer should already be stripped of anonymous class indexes.
     */
    static String md5Hex(StringBuffer input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The bytes use the platform default charset.
            md.update(input.toString().getBytes());
            return java.util.Base64.getEncoder().encodeToString(md.digest());
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string is returned when MD5 is unavailable.
            return "";
        }
    }
}
