/*
 * Inflates activity_setup and resolves each view by id once, in the constructor, exposing them as
 * public fields with getRoot() as the content view. Unlike the pairing binding, it has no
 * progressPairing or tvManualSetup.
 */
package com.zalberix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import com.zalberix.player.R;

/** View binding of activity_setup, as the build's view binding would generate it: its root and the views the activity uses. */
public final class ActivitySetupBinding {
  private final LinearLayout rootView;
  public final ProgressBar progressBar;
  public final TextView tvStatus;
  public final View layoutCode;
  public final TextView tvCode;
  public final TextView tvExpiry;
  public final TextView tvError;
  public final Button btnRetry;

  private ActivitySetupBinding(LinearLayout rootView) {
    this.rootView = rootView;
    progressBar = rootView.findViewById(R.id.progressBar);
    tvStatus = rootView.findViewById(R.id.tvStatus);
    layoutCode = rootView.findViewById(R.id.layoutCode);
    tvCode = rootView.findViewById(R.id.tvCode);
    tvExpiry = rootView.findViewById(R.id.tvExpiry);
    tvError = rootView.findViewById(R.id.tvError);
    btnRetry = rootView.findViewById(R.id.btnRetry);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivitySetupBinding inflate(LayoutInflater inflater) {
    // The root is inflated without a parent and must be a LinearLayout, or the cast throws
    // ClassCastException.
    return new ActivitySetupBinding((LinearLayout) inflater.inflate(R.layout.activity_setup, null, false));
  }
}
