/*
 * Content frame for an AppWindow. It closes the panel the window returns for 0 when a press lands
 * outside its bounds, and it lets the window handle key events before normal dispatch.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import checks.ArgChecks;
import androidx.appcompat.view.ContextThemeWrapper;

public final class DecorFrameLayout extends ContentFrameLayout {
    public final AppWindow host;

    public DecorFrameLayout(AppWindow appWindow, ContextThemeWrapper c) {
        super(c, null);
        this.host = appWindow;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // A 5-pixel margin still counts as inside. With a width of 100, a press at x = 105
            // passes through, while one at x = 106 closes the panel and consumes the press.
            if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
                host.closePanel(
                        host.getPanelState(0), true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the window handles are consumed here and never reach child views.
        if (host.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void setBackgroundResource(int resid) {
        setBackgroundDrawable(
                ArgChecks.getDrawable(getContext(), resid));
    }
}
