package host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Stands in for the device's on-screen zoom buttons behind ZoomButtonsController, which the map
 * view turns on and off: Robolectric's own shadow builds no buttons, so their state is kept here
 * (registered in src/test/resources/robolectric.properties).
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {

    private boolean visible;

    /**
     * Ignored; the platform enables or disables its zoom-in button.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
