/*
 * Stand-in for the JPush SDK's bundled, renamed copy of Gson's JsonReaderInternalAccess
 * (com.google.gson.jpush.internal.u): the hook through which the library's own code reaches a
 * reader's internals. com.google.gson.jpush.b.b implements it.
 */
package com.google.gson.jpush.internal;

import java.io.IOException;

public abstract class u {

    /** Makes the name the reader is positioned at readable as a string value. */
    public abstract void a(com.google.gson.jpush.b.a in) throws IOException;
}
