package com.prinolix.watch.utilities;

import android.util.Patterns;

/**
 * Checks the form of an email address before it is sent for registration.
 */
public class EmailValidator {

    public static boolean validate(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
