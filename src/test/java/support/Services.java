/*
 * Creates the player service through Robolectric and registers its binder with the application's
 * shadow, so that a later bindService for that component receives it.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import api.player.PlayerControllerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Services {

    /**
     * Robolectric hands a bound service's binder over only when it is registered.
     */
    public static PlayerControllerService registerPlayerService() {
        // create() runs onCreate before the binder is taken.
        PlayerControllerService service = Robolectric.buildService(PlayerControllerService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerControllerService.class), service.onBind(null));
        return service;
    }
}
