/*
 * Stand-in for the JPush SDK's bundled, renamed copy of Gson's JsonTreeReader
 * (com.google.gson.jpush.internal.a.h): reads an already parsed JSON object, here a Map of names to
 * values, instead of characters. Only o() is here, which com.google.gson.jpush.b.b calls.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.b.a;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class h extends a {

    /** Open containers and pending values; the last element is the current one. */
    private final ArrayList<Object> mStack = new ArrayList<Object>();

    public h(Map<String, ?> object) {
        // The tree reader never reads characters.
        super(new StringReader(""));
        mStack.add(object.entrySet().iterator());
    }

    /**
     * Takes the next name of the current object and makes it readable as a string value: the
     * entry's value is pushed, then the name on top of it.
     */
    public void o() {
        Object top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (!(top instanceof Iterator) || !((Iterator<?>) top).hasNext()) {
            throw new IllegalStateException("Expected a name");
        }
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ((Iterator<?>) top).next();
        mStack.add(entry.getValue());
        // The name is pushed as a plain String, where Gson's JsonTreeReader pushes it wrapped in a
        // JsonPrimitive.
        mStack.add(entry.getKey());
    }
}
