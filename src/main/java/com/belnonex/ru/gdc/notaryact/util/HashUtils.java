package com.belnonex.ru.gdc.notaryact.util;

import android.util.Base64;

import com.belnonex.ru.gdc.notaryact.exception.ApplicationException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Generate a salted SHA-512 hash for a password: the password digest is
     * hashed again together with the salt. A base64 string is returned.
     */
    public static String generateHash(byte[] password, String salt) throws ApplicationException {

        // Result is Base64(SHA-512(saltBytes followed by SHA-512(password))). Changing the order
        // of the two updates changes every stored hash.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.reset();
            digest.update(password);
            byte[] firstDigest = digest.digest();

            digest.reset();

            // getBytes uses the platform default charset, so the same salt must yield the same
            // bytes wherever hashes are compared.
            digest.update(salt.getBytes());

            // NO_WRAP keeps the 64-byte digest on one line as 88 Base64 characters.
            return Base64.encodeToString(digest.digest(firstDigest), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ApplicationException(nsae);
        }

    }

}
