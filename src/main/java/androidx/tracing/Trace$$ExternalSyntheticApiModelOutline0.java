package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

/**
 * Each overload calls a platform API missing on older Android, so callers must check the SDK level
 * first.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    /**
     * SurfaceSyncGroup exists only from API 34.
     */
    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    public static void m(DefaultTimeBar timeBar, List list) {
        timeBar.setSystemGestureExclusionRects(list);
    }
}
