package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

/**
 * Each method calls a platform API missing on older Android, so callers must check the SDK level
 * first.
 */
public final class NewerApiCalls {
    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * SurfaceSyncGroup exists only from API 34.
     */
    public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }

    public static void setSystemGestureExclusionRects(DefaultTimeBar timeBar, List list) {
        timeBar.setSystemGestureExclusionRects(list);
    }
}
