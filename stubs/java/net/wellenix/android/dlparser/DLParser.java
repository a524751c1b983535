/*
 * Stand-in for the maker's licensed SDK that parses driver's-licence (AAMVA) data, which can't be
 * had here. No valid licence key exists, so setup always refuses, and so does parse behind it.
 */
package net.wellenix.android.dlparser;

import android.content.Context;

public class DLParser {

    public void setup(Context context, String licenceKey) throws DLParserException {
        throw new DLParserException("Invalid licence key.");
    }

    public DLResult parse(byte[] data) throws DLParserException {
        throw new DLParserException("The parser has no valid licence.");
    }

    /**
     * The licence data the app writes into the Signer fields.
     */
    public static class DLResult {
        public String firstName;
        public String lastName;
        public String address;
        public String city;
        public String state;
        public String zip;
    }

    public static class DLParserException extends Exception {
        public DLParserException(String message) {
            super(message);
        }
    }
}
