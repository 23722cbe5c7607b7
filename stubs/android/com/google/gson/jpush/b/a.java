/*
 * Stand-in for the JPush SDK's bundled, renamed copy of Gson's JsonReader
 * (com.google.gson.jpush.b.a): a reader of JSON tokens from a character stream. Only what
 * com.google.gson.jpush.b.b uses is here: the peeked token kind (field i), peeking the next token
 * (f and access$4700) and the position for messages (line, column, path). There are no methods that
 * consume tokens, so the reader stays at the top level of the document and never sees a name.
 */
package com.google.gson.jpush.b;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.UncheckedIOException;

public class a {

    // Token kinds, numbered as in Gson's JsonReader.
    private static final int PEEKED_NONE = 0;
    private static final int PEEKED_BEGIN_OBJECT = 1;
    private static final int PEEKED_END_OBJECT = 2;
    private static final int PEEKED_BEGIN_ARRAY = 3;
    private static final int PEEKED_END_ARRAY = 4;
    private static final int PEEKED_SINGLE_QUOTED = 8;
    private static final int PEEKED_DOUBLE_QUOTED = 9;
    private static final int PEEKED_UNQUOTED = 10;
    private static final int PEEKED_SINGLE_QUOTED_NAME = 12;
    private static final int PEEKED_DOUBLE_QUOTED_NAME = 13;
    private static final int PEEKED_UNQUOTED_NAME = 14;
    private static final int PEEKED_EOF = 17;

    private final PushbackReader mIn;

    /** Kind of the token already peeked, or 0 when the next token has not been looked at yet. */
    int i = PEEKED_NONE;

    /** One-based line and column of the next character to read. */
    private int mLine = 1;
    private int mColumn = 1;

    public a(Reader in) {
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        mIn = new PushbackReader(in);
    }

    /** Returns the name of the next token's kind, peeking it first if needed. */
    public String f() {
        int peeked = i;
        if (peeked == PEEKED_NONE) {
            peeked = doPeek();
        }
        switch (peeked) {
        case PEEKED_BEGIN_OBJECT:
            return "BEGIN_OBJECT";
        case PEEKED_END_OBJECT:
            return "END_OBJECT";
        case PEEKED_BEGIN_ARRAY:
            return "BEGIN_ARRAY";
        case PEEKED_END_ARRAY:
            return "END_ARRAY";
        case PEEKED_SINGLE_QUOTED_NAME:
        case PEEKED_DOUBLE_QUOTED_NAME:
        case PEEKED_UNQUOTED_NAME:
            return "NAME";
        case PEEKED_SINGLE_QUOTED:
        case PEEKED_DOUBLE_QUOTED:
        case PEEKED_UNQUOTED:
            return "STRING";
        default:
            return "END_DOCUMENT";
        }
    }

    /** Path of the current position; the reader never enters an object or array, so it is the root. */
    public String q() {
        return "$";
    }

    /** One-based column of the next character. */
    public int u() {
        return mColumn;
    }

    /** Peeks the next token for the library's own code. */
    static int access$4700(a in) {
        return in.doPeek();
    }

    /** One-based line of the next character, for the library's own code. */
    static int access$4800(a in) {
        return in.mLine;
    }

    /**
     * Skips white space and looks at the first character of the next token without consuming it;
     * stores its kind in i and returns it.
     */
    private int doPeek() {
        try {
            int c;
            while ((c = mIn.read()) != -1) {
                if (c == '\n') {
                    mLine++;
                    mColumn = 1;
                } else if (c == ' ' || c == '\t' || c == '\r') {
                    mColumn++;
                } else {
                    mIn.unread(c);
                    break;
                }
            }
            switch (c) {
            // Input that ends before any token gives END_DOCUMENT in this stub, while Gson's
            // JsonReader throws an EOFException for an empty document.
            case -1:
                i = PEEKED_EOF;
                break;
            case '{':
                i = PEEKED_BEGIN_OBJECT;
                break;
            case '}':
                i = PEEKED_END_OBJECT;
                break;
            case '[':
                i = PEEKED_BEGIN_ARRAY;
                break;
            case ']':
                i = PEEKED_END_ARRAY;
                break;
            case '"':
                i = PEEKED_DOUBLE_QUOTED;
                break;
            case '\'':
                i = PEEKED_SINGLE_QUOTED;
                break;
            // Any other first character, including those of true, false, null and numbers, counts
            // as an unquoted string in this stub. Gson's JsonReader peeks literals and numbers as
            // their own kinds, and a strict Gson reader also throws on the single quote that this
            // stub accepts.
            default:
                i = PEEKED_UNQUOTED;
                break;
            }
            return i;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
