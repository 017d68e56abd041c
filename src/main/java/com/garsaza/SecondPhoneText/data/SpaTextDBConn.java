package com.garsaza.SecondPhoneText.data;

/**
 * The handle that SpaTextDB.open gives and SpaTextDB.close takes back.
 */
public class SpaTextDBConn {

    public final boolean writable;
    boolean closed = false;

    SpaTextDBConn(boolean writable) {
        this.writable = writable;
    }
}
