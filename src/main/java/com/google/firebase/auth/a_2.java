/*
 * Abstract type whose package-private constructor keeps subclasses inside this package.
 */
package com.google.firebase.auth;

public abstract class a_2 {

    a_2() {
    }

    public abstract String a();
}
