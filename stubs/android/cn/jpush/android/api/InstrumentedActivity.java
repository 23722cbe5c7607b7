/*
 * Stand-in for the JPush Android SDK's cn.jpush.android.api.InstrumentedActivity: an Activity base
 * class. The SDK's version reports the activity's resume/pause to JPush statistics; the stand-in
 * sends nothing, so it is a plain Activity.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
