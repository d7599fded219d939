/*
 * Single-method interface that returns a d_2 instance.
 */
package com.google.firebase.auth;

public interface b_2 {

    d_2 a();
}
