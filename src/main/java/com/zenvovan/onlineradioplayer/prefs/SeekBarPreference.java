package com.zenvovan.onlineradioplayer.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference that shows a title, a SeekBar and a summary in a vertical layout built in code, and
 * persists the bar position as an int. While a drag is under way, each move is offered to the
 * change listener. On release, the move is committed through setProgress, or the bar snaps back if
 * the listener refused. A progress of 0 disables dependent preferences.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
  //Namespace
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  //Widgets to hold and follow seekbar state
  private SeekBar seekbar;
  private TextView title;
  private TextView summary;
  
  //Default value and current state of seekbar attributes
  private static final int DEFAULT_MAX_VALUE = 100;
  private int max;
  private int progress;
  
  //Only commit to sharedpreferences on seekbar change if this is false
  private boolean discard;
  
  //Style ids
  private int titleAppearance = android.R.style.TextAppearance_Medium;
  private int summaryAppearance = android.R.style.TextAppearance_Small;
  
  public SeekBarPreference(Context context)
  {
    super(context);
    max = DEFAULT_MAX_VALUE;
  }

  public SeekBarPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // The range comes from the android:max XML attribute, defaulting to 100.
    max = attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX_VALUE);
  }

  public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    max = attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX_VALUE);
  }

  //Helper: convert dip to pixels
  private int DpToPx(int dips)
  {
      // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
      // 1.5 gives 15.5, which becomes 15.
      return (int) (dips * getContext().getResources().getDisplayMetrics().density + 0.5f);
  }
  
  @Override 
  protected View onCreateView(ViewGroup parent)
  {
      Context context = getContext(); 
      LinearLayout layout = new LinearLayout(context);
      // The framework ids let the base Preference.onBindView find these views and fill in the
      // title and summary text.
      layout.setId(android.R.id.widget_frame);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(DpToPx(10), DpToPx(10), DpToPx(10), DpToPx(10));

      title = new TextView(context);
      title.setId(android.R.id.title);
      title.setTextAppearance(context, titleAppearance);
      layout.addView(title);

      seekbar = new SeekBar(context);
      seekbar.setId(android.R.id.progress);
      seekbar.setMax(max);
      seekbar.setOnSeekBarChangeListener(this);
      layout.addView(seekbar);

      summary = new TextView(context);
      summary.setId(android.R.id.summary);
      summary.setTextAppearance(context, summaryAppearance);
      layout.addView(summary);
      
      return layout;
  }
  
  /**
   * A value of 0 is ignored. If the view does not exist yet, the style is stored and applied when
   * onCreateView builds it.
   */
  public void setTitleAppearance(int value, int DefValue)
  {
  	if(value != 0)
  	{
  		titleAppearance = value;
  		if(title != null)
  			title.setTextAppearance(getContext(), titleAppearance);
  	}
  }
  
  public void setSummaryAppearance(int value, int DefValue)
  {
  	if(value != 0)
  	{
  		summaryAppearance = value;
  		if(summary != null)
  			summary.setTextAppearance(getContext(), summaryAppearance);
  	}
  }
  
  @Override 
  protected void onBindView(View view)
  {
     super.onBindView(view);

     // The bar exists only after onCreateView, so binding before that just keeps the value for
     // later.
     if(seekbar != null)
       seekbar.setProgress(progress);
  }

  /**
   * Only a real change persists the value, tells dependents whether to disable (a value of 0
   * disables them) and redraws the view.
   */
  public void setProgress(int progress)
  {
      if(this.progress != progress)
      {
        this.progress = progress;
        persistInt(progress);
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
      }
  }

  public int getProgress()
  {
      return progress;
  }

  /**
   * Changes only the range; progress is not clamped to the new maximum.
   */
  public void setMax(int max)
  {
	  this.max = max;
	  if(seekbar != null)
	 	  seekbar.setMax(max);
  }

  @Override 
  protected Object onGetDefaultValue(TypedArray ta, int index)
  {   
      // Reads the XML default value, falling back to the current progress, which is 0 on a new
      // instance.
      int defaultValue = ta.getInt(index, progress);
      return defaultValue;
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
  {
      // When restoring, the persisted value is used, falling back to the current progress if
      // nothing is stored.
      setProgress(restoreValue ? getPersistedInt(progress) : (Integer) defaultValue);
  }

  @Override
  public boolean shouldDisableDependents()
  {
      return progress == 0 || super.shouldDisableDependents();
  }

  //SeekBar.OnSeekBarChangeListener methods
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
      // Each move asks the listener again, so only the answer for the last position decides what
      // happens on release.
      discard = !callChangeListener(progress);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
      // Each drag starts out accepted; a refusal from an earlier drag does not carry over.
      discard = false;
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
      // A refused drag returns the bar to the stored progress; otherwise the released position is
      // committed.
      if(discard)
          seekBar.setProgress(progress);
      else
          setProgress(seekBar.getProgress());
  }
  
  @Override
  public CharSequence getSummary()
  {
      // The summary is used as a format string. For example, "%d%%" with a persisted 40 gives
      // "40%". If nothing has been persisted yet, 100 is shown. Without a summary there is none.
      return super.getSummary() == null ? null : String.format(super.getSummary().toString(), getPersistedInt(DEFAULT_MAX_VALUE));
  }
}
