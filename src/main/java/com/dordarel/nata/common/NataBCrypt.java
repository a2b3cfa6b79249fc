/*
 * Static pass-throughs to jBCrypt: gensalt makes a salt, hashpw hashes a password with that salt,
 * and checkpw tests a password against a stored hash.
 */
package com.dordarel.nata.common;

import org.mindrot.jbcrypt.BCrypt;

public class NataBCrypt
{
    public static String gensalt()
    {
        return BCrypt.gensalt();
    }

    public static String hashpw(String password, String salt)
    {
        return BCrypt.hashpw(password, salt);
    }

    public static boolean checkpw(String password, String hashed)
    {
        return BCrypt.checkpw(password, hashed);
    }
}
