/*
 * Shows one end of a pull-to-refresh view and is driven through its states. pullToRefresh and
 * releaseToRefresh only swap the label, refreshing also shows the spinner, and reset returns to
 * the pull label with the spinner hidden. The labels are chosen once in the constructor from the
 * fromEnd flag. The optional styling is read from the TypedArray passed in, which must still be
 * readable while the constructor runs.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

/**
 * Header or footer of a PullToRefreshBase (layout R.layout.pull_to_refresh_header_vertical): a
 * label that says "pull", "release" or "refreshing", an optional "last updated" line under it and
 * a progress spinner shown while refreshing.
 */
class LoadingLayout extends FrameLayout {

    /**
     * These views come from the inflated layout. If an id is missing there, the field is null and
     * the first call on it throws.
     */
    private final TextView mHeaderText;
    private final TextView mSubHeaderText;
    private final ProgressBar mHeaderProgress;

    private final CharSequence mPullLabel;
    private final CharSequence mRefreshingLabel;
    private final CharSequence mReleaseLabel;

    /**
     * @param fromEnd true for the footer (pulled up at the end), false for the header
     * @param attrs the PullToRefresh attributes of the owning view
     */
    LoadingLayout(Context context, boolean fromEnd, TypedArray attrs) {
        super(context);
        // Inflating with this view as root attaches the layout's views directly inside this
        // FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
        mHeaderText = (TextView) findViewById(R.id.pull_to_refresh_text);
        mSubHeaderText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
        mHeaderProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);

        // The footer gets the from_bottom strings. Because the label fields are final, this choice
        // holds for the object's whole lifetime.
        if (fromEnd) {
            mPullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
            mRefreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
            mReleaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
        } else {
            mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
            mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        }

        // Each attribute is applied only when the owner actually set it, so otherwise the layout's
        // own styling stays.
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
            Drawable background = attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
            if (background != null) {
                setBackgroundDrawable(background);
            }
        }
        // Text appearances are applied before the text colours below, so an explicit colour
        // attribute overrides the colour an appearance sets.
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextAppearance)) {
            mHeaderText.setTextAppearance(context, attrs.getResourceId(
                    R.styleable.PullToRefresh_ptrHeaderTextAppearance, 0));
        }
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrSubHeaderTextAppearance)) {
            mSubHeaderText.setTextAppearance(context, attrs.getResourceId(
                    R.styleable.PullToRefresh_ptrSubHeaderTextAppearance, 0));
        }
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
            ColorStateList colors = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
            if (colors != null) {
                mHeaderText.setTextColor(colors);
            }
        }
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderSubTextColor)) {
            ColorStateList colors = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
            if (colors != null) {
                mSubHeaderText.setTextColor(colors);
            }
        }
        // Sets the starting state: the pull label and a hidden spinner. The sub text keeps the
        // layout's own visibility until setLastUpdatedLabel is called.
        reset();
    }

    /** Height of the view, i.e. how far it must be pulled before a release refreshes. */
    int getContentSize() {
        // Before the first layout pass getHeight() is 0, so the measured height is used instead.
        // Both are 0 if the view was never measured.
        return getHeight() > 0 ? getHeight() : getMeasuredHeight();
    }

    void pullToRefresh() {
        mHeaderText.setText(mPullLabel);
    }

    /**
     * Only the text changes; the spinner keeps the visibility that refreshing or reset left it
     * with.
     */
    void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
    }

    void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    void reset() {
        mHeaderText.setText(mPullLabel);
        // INVISIBLE, not GONE, so the height does not change when refreshing starts.
        mHeaderProgress.setVisibility(View.INVISIBLE);
    }

    /** Shows the label under the main text; an empty label hides that line. */
    void setLastUpdatedLabel(CharSequence label) {
        // Null and empty are both treated as no label, since TextUtils.isEmpty accepts null. GONE
        // removes the line's height, so the header shrinks.
        if (TextUtils.isEmpty(label)) {
            mSubHeaderText.setVisibility(View.GONE);
        } else {
            mSubHeaderText.setText(label);
            mSubHeaderText.setVisibility(View.VISIBLE);
        }
    }
}
