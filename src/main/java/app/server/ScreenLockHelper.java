/*
 * Makes the given activity show on top of the lock screen.
 */
package app.server;

import com.dorlario.app.MainActivity;

public abstract class ScreenLockHelper {
    public static void showWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
