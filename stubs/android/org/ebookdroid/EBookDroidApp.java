/*
 * Stand-in for EBookDroid's org.ebookdroid.EBookDroidApp: the reader library's Application class,
 * which the app's Application extends. The library's version loads the reader's settings and
 * caches; the stand-in viewer needs none of them, so it is a plain Application.
 */
package org.ebookdroid;

import android.app.Application;

public class EBookDroidApp extends Application {
}
