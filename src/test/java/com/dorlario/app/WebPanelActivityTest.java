/*
 * Exercises WebPanelActivity under Robolectric through its WebView and activity shadows. The tests
 * check that it loads the local panel with JavaScript and DOM storage enabled, and how its back
 * button and back key behave. They also cover its file-chooser bridge, which starts an audio
 * picker for a result and passes the picked URI, or null, back to the page's callback. Each test
 * launches a fresh activity.
 */
package com.dorlario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPanelActivityTest {

    private WebPanelActivity launch() {
        return Robolectric.buildActivity(WebPanelActivity.class).setup().get();
    }

    private static void backKey(Activity a) {
        // Both down and up events are sent, as a real key press would send them, and the looper is
        // idled so work posted by the key handling runs.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadsPanelAndBackButtonFinishes() {
        WebPanelActivity activity = launch();
        WebView web = activity.findViewById(R.id.web);
        assertEquals("http://localhost:8080", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesThroughHistoryFirst() {
        WebPanelActivity activity = launch();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web));
        web.setCanGoBack(true);
        backKey(activity);
        // While the WebView reports history, the back key calls goBack once and the activity keeps
        // running.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        backKey(activity);
        assertEquals(1, web.getGoBackInvocations());
        // Without history, goBack is not called again and the key finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsPickedAudioBackToPage() {
        WebPanelActivity activity = launch();
        WebView web = activity.findViewById(R.id.web);
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // Returning true means the activity took the callback. first::add records each value the
        // page would receive.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, first::add, null));
        // The picker is started for a result, which is how its answer comes back through
        // receiveResult.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("audio/*", chooser.getType());

        // A second chooser answers the first, unanswered one with null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, second::add, null);
        assertEquals(1, first.size());
        // The first callback is answered exactly once, with null, before the second chooser takes
        // its place.
        assertNull(first.get(0));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{picked}, second.get(0));
        // The callback field is cleared once the result is delivered.
        assertNull(activity.fileCallback);

        // Cancel: the page gets null.
        List<Uri[]> third = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, third::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data intent still answers the pending callback, once, with
        // null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));
        assertNull(activity.fileCallback);
    }
}
