/*
 * Runs ICU's Han-Latin then Latin-ASCII transliteration on Android 10 and later and strips
 * whitespace from the result. One lazily created transliterator is shared across calls.
 */
package ralrano.core.utils;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Chinese-to-pinyin conversion for sorting and indexing names by their first letter.
 */
public class PinYin {

    // 汉字转拉丁字母, 再去掉声调
    private static final String HAN_TO_ASCII = "Han-Latin; Latin-ASCII";

    private static Transliterator sTransliterator;

    private PinYin() {
    }

    /**
     * Pinyin of the text without tones or spaces, for example "张三" gives "zhangsan". Characters
     * that are not Chinese (letters, digits) stay as they are, so "Ann" gives "Ann". Where the
     * platform has no transliterator (before Android 10) the text is returned unchanged.
     */
    public static String getPinYin(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        if (Build.VERSION.SDK_INT < 29) {
            return text;
        }
        // 音节之间以空格分开, 去掉空格
        String pinyin = transliterate(text).replaceAll("\\s+", "");
        // If stripping leaves nothing, as for text made only of spaces, the original text is
        // returned.
        return pinyin.length() > 0 ? pinyin : text;
    }

    /**
     * Synchronized because the one shared Transliterator is created lazily; the lock covers both
     * its creation and every use.
     */
    private static synchronized String transliterate(String text) {
        if (sTransliterator == null) {
            sTransliterator = Transliterator.getInstance(HAN_TO_ASCII);
        }
        return sTransliterator.transliterate(text);
    }
}
