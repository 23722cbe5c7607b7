/*
 * Promotes a reader's current token to its value form: an h reader delegates to its own o(), while
 * any other reader takes its peek code from field i (computed by a.access$4700 when zero) and
 * remaps 13 to 9, 12 to 8 or 14 to 10; any other code raises IllegalStateException.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

/**
 * 把当前的名称令牌提升为对应的值令牌。
 *
 */
final class b extends u {
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode("")
  };

  /** 还原混淆过的字符串。 */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 27;
        break;
      case 1:
        key = 32;
        break;
      case 2:
        key = 76;
        break;
      case 3:
        key = 35;
        break;
      default:
        key = 44;
        break;
      }
      // Each char is XORed with a key chosen by its index mod 5, so index 7 uses 7 % 5 = 2 and key
      // 76.
      chars[i] = (char) (key ^ chars[i]);
    }
    return new String(chars).intern();
  }

  @Override public final void a(a in) {
    if (in instanceof h) {
      ((h)in).o();
      return;
    }

    int peek = in.i;
    if (peek == 0) {
      peek = a.access$4700(in);
    }
    switch (peek) {
    case 13:
      in.i = 9;
      return;
    case 12:
      in.i = 8;
      return;
    case 14:
      in.i = 10;
      return;
    default:
      // The message interleaves the STRINGS pieces with f(), a.access$4800, u() and q() of the
      // reader.
      throw new IllegalStateException(
          STRINGS[2] + in.f() + STRINGS[0] + a.access$4800(in) + STRINGS[1] + in.u() + STRINGS[3] + in.q());
    }
  }
}
