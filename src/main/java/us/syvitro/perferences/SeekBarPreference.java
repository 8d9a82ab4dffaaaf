/*
 * A preference that shows a title, a seek bar from 0 to 100 and a summary in one vertical layout
 * built in code. Dragging asks the change listener about each progress step; when the drag ends
 * the last answer decides whether the progress is stored, persisted and shown as a tenth in the
 * summary or whether the bar snaps back. The stored value also sets the initial progress and
 * disables dependents when it is 0.
 */
package us.syvitro.perferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.media.util.FileUtils;

/**
 * Generic seek bar preference. The default value is read from android:defaultValue="...";
 * the maximum value is 100.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private TextView titleView, summaryView;
    private SeekBar seekBar;

    /**
     * Holds the listener's answer for the latest progress step of the current drag.
     */
    private boolean changeRejected;

    /**
     * The last accepted and persisted value; it is also the fallback when no default or persisted
     * value exists.
     */
    private int value;
    private int maxValue = 100;

    private int titleAppearance = android.R.style.TextAppearance_Medium;
    private int summaryAppearance = android.R.style.TextAppearance_Small;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after onCreateView, so the bar built there shows the stored value.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (seekBar != null) {
            seekBar.setProgress(value);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final Context context = getContext();

        // layout
        final LinearLayout root = new LinearLayout(context);
        // The standard ids let Preference's own binding find and fill the title and summary views.
        root.setId(android.R.id.widget_frame);
        root.setOrientation(LinearLayout.VERTICAL);

        Resources r = context.getResources();
        float scale = r.getDisplayMetrics().density;

        // Converts dp to pixels with rounding: at density 2.0, 10 dp gives 20 px and 15 dp gives
        // 30 px.
        int padding = (int) (1.0f * 10 * scale + 0.5f);
        int horizontalPadding = (int) (1.0f * 15 * scale + 0.5f);
        root.setPadding(horizontalPadding, padding, horizontalPadding, padding);

        // title
        titleView = new TextView(context);
        // The color is read before the appearance is applied and set again after, so only size and
        // style change.
        int defaultTitleColor = titleView.getCurrentTextColor();
        titleView.setId(android.R.id.title);
        titleView.setSingleLine();
        // API 23 and later take the style alone; older versions also need the context.
        if (FileUtils.isMarshmallowOrLater()) {
            titleView.setTextAppearance(titleAppearance);
        } else {
            titleView.setTextAppearance(getContext(), titleAppearance);
        }
        titleView.setTextColor(defaultTitleColor);
        root.addView(titleView);

        // seek bar
        seekBar = new SeekBar(context);
        seekBar.setId(android.R.id.progress);
        seekBar.setMax(maxValue);
        seekBar.setOnSeekBarChangeListener(this);
        root.addView(seekBar);

        // summary
        summaryView = new TextView(context);
        int defaultSummaryColor = summaryView.getCurrentTextColor();
        summaryView.setId(android.R.id.summary);
        summaryView.setSingleLine();
        if (FileUtils.isMarshmallowOrLater()) {
            summaryView.setTextAppearance(summaryAppearance);
        } else {
            summaryView.setTextAppearance(getContext(), summaryAppearance);
        }
        summaryView.setTextColor(defaultSummaryColor);
        root.addView(summaryView);

        return root;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, falling back to the current value.
        return a.getInt(index, value);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Each step overwrites the flag, so if the listener rejects 40 but accepts 41 where the
        // drag ends, 41 is accepted.
        changeRejected = !callChangeListener(newValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Without a persisted value to restore, defaultValue must be a non-null Integer for the
        // cast.
        int temp = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        // Persists and notifies only on a real change, so a default equal to the current value
        // writes nothing.
        if (value != temp) {
            value = temp;
            persistInt(temp);
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        changeRejected = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        if (changeRejected) {
            // A rejected drag snaps back to the last accepted value.
            seek.setProgress(value);
        } else {
            int temp = seek.getProgress();
            if (value != temp) {
                value = temp;
                persistInt(temp);
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
            // Progress 35 shows "3.5"; the summary updates only when a drag ends.
            String v = ""+ (seek.getProgress() / 10f);
            setSummary(v);
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        return value == 0 || super.shouldDisableDependents();
    }
}
