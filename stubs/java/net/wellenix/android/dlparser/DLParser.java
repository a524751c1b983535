/*
 * Stand-in for the maker's licensed SDK that parses driver's-licence (AAMVA) data, which can't be
 * had here. No valid licence key exists, so setup always refuses, and parse refuses unless setup
 * succeeded; it never does.
 */
package net.wellenix.android.dlparser;

import android.content.Context;

public class DLParser {

    private boolean licensed = false;

    public void setup(Context context, String licenceKey) throws DLParserException {
        throw new DLParserException("Invalid licence key.");
    }

    public DLResult parse(byte[] data) throws DLParserException {
        if (!licensed) {
            throw new DLParserException("The parser has no valid licence.");
        }
        return null;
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
