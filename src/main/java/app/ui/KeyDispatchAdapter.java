/*
 * Adapts an AudioLibrary to KeyCallback by passing each key event to its handleKeyEvent and
 * returning that result.
 */
package app.ui;

import android.view.KeyEvent;

import input.KeyCallback;

public final class KeyDispatchAdapter implements KeyCallback {
    public final AudioLibrary delegate;

    public KeyDispatchAdapter(AudioLibrary audioLibrary) {
        this.delegate = audioLibrary;
    }

    @Override
    public final boolean onKeyEvent(KeyEvent keyEvent) {
        return this.delegate.handleKeyEvent(keyEvent);
    }
}
