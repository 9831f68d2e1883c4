/*
 * Stateless helper that hashes a string with MD5 and renders the 16 digest bytes as 32 lowercase
 * hex characters.
 */
package com.cydabex.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LXCryptUtil {

    /**
     * The lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String MD5HashString( String text ) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
        StringBuilder hex = new StringBuilder();
        for( byte b : digest ) {
            // %02x keeps leading zeros and prints a negative byte as two unsigned hex digits; for
            // example, byte -1 gives ff.
            hex.append( String.format( "%02x", b ) );
        }
        return hex.toString();
    }
}
