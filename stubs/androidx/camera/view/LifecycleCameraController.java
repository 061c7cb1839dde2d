// A stand-in for CameraX's LifecycleCameraController: the camera device under Robolectric is
// replaced by an image file (see CameraController); it sees while its owner is started.
package androidx.camera.view;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleCameraController extends CameraController {
    private LifecycleOwner owner;
    private final LifecycleEventObserver observer = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) unbind();
        else started = source.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    };

    public LifecycleCameraController(Context context) {
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        owner = lifecycleOwner;
        open();
        owner.getLifecycle().addObserver(observer);
    }

    public void unbind() {
        if (owner != null) owner.getLifecycle().removeObserver(observer);
        owner = null;
        close();
    }
}
