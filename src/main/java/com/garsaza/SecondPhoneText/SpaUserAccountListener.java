/*
 * A callback contract whose single method reports a timeout.
 */
package com.garsaza.SecondPhoneText;

public interface SpaUserAccountListener {
    void timeout();
}
