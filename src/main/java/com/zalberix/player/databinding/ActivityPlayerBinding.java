package com.zalberix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import com.zalberix.player.R;

/** View binding of activity_player, as the build's view binding would generate it: its root and the views the activity uses. */
public final class ActivityPlayerBinding {
  private final FrameLayout rootView;
  public final FrameLayout playerRoot;

  private ActivityPlayerBinding(FrameLayout rootView) {
    this.rootView = rootView;
    playerRoot = rootView.findViewById(R.id.playerRoot);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
    return new ActivityPlayerBinding((FrameLayout) inflater.inflate(R.layout.activity_player, null, false));
  }
}
