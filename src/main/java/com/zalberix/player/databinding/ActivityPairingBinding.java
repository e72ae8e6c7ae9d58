/*
 * Inflates the activity_pairing layout and looks up its views by id once, in the private
 * constructor. The activity reaches them through the public fields and shows getRoot(). Besides
 * the views it shares with the setup binding, it holds progressPairing and tvManualSetup.
 */
package com.zalberix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import com.zalberix.player.R;

/** View binding of activity_pairing, as the build's view binding would generate it: its root and the views the activity uses. */
public final class ActivityPairingBinding {
  private final LinearLayout rootView;
  public final ProgressBar progressBar;
  public final TextView tvStatus;
  public final View layoutCode;
  public final TextView tvCode;
  public final TextView tvExpiry;
  public final ProgressBar progressPairing;
  public final TextView tvError;
  public final Button btnRetry;
  public final TextView tvManualSetup;

  private ActivityPairingBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // findViewById returns null for an id missing from this layout, so any of these fields can be
    // null.
    progressBar = rootView.findViewById(R.id.progressBar);
    tvStatus = rootView.findViewById(R.id.tvStatus);
    layoutCode = rootView.findViewById(R.id.layoutCode);
    tvCode = rootView.findViewById(R.id.tvCode);
    tvExpiry = rootView.findViewById(R.id.tvExpiry);
    progressPairing = rootView.findViewById(R.id.progressPairing);
    tvError = rootView.findViewById(R.id.tvError);
    btnRetry = rootView.findViewById(R.id.btnRetry);
    tvManualSetup = rootView.findViewById(R.id.tvManualSetup);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityPairingBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent and not attached; the cast throws ClassCastException unless the
    // layout's root is a LinearLayout.
    return new ActivityPairingBinding((LinearLayout) inflater.inflate(R.layout.activity_pairing, null, false));
  }
}
