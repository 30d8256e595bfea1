// Stand-in for nereo's MultiImageSelector: collects the picker's options and starts the stand-in's
// MultiImageSelectorActivity, which returns the chosen paths under "select_result".
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {
    /**
     * False by default here, while the library shows the camera unless told otherwise.
     */
    private boolean showCamera;
    private boolean single;
    private ArrayList<String> origin;

    public static MultiImageSelector create(Activity activity) {
        return new MultiImageSelector();
    }

    /** Whether the picker offers taking a new photo. */
    public MultiImageSelector showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    /** Single choice: the first image tapped is the result. */
    public MultiImageSelector single() {
        single = true;
        return this;
    }

    /** The paths chosen before, shown as chosen. */
    public MultiImageSelector origin(ArrayList<String> origin) {
        this.origin = origin;
        return this;
    }

    /**
     * This starts the picker at once, without the storage-permission check the library makes
     * first.
     */
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SINGLE, single);
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_ORIGIN, origin);
        activity.startActivityForResult(intent, requestCode);
    }
}
