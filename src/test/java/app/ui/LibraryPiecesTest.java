/*
 * Robolectric tests check small UI and helper classes one at a time against the app or an AppTheme
 * context. Several of these classes pick their behaviour from an integer kind passed to the
 * constructor, so a test builds the same class with different kinds. It then checks the effect on
 * real framework objects, such as views, dialogs, parcels and the main looper, or on Robolectric
 * shadows of registered receivers and scheduled tasks. The rest build model objects and check what
 * filters, formatters and a JSON-driven alarm updater do to them.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.SpecialEffectsOperation;
import androidx.lifecycle.Lifecycle;

import com.dorlario.app.R;
import com.dorlario.app.WebPanelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.server.ActionClickListener;
import app.server.Alarm;
import app.server.AlarmUpdater;
import app.server.ConnectionFormatter;
import app.server.Holiday;
import app.server.HttpServer;
import app.server.MatchFilter;
import app.server.Playlist;
import app.server.SettingsApplier;
import collections.MutableCollections;
import kotlin.collections.CollectionsKt;
import parcel.ParcelWriter;
import textinput.ClearTextIcon;
import textinput.ClickableIcon;
import textinput.PasswordToggleIcon;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AppTheme supplies the attributes that AppCompat widgets and the decor view resolve.
     */
    private final ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.AppTheme);

    @Test
    public void viewInflaterBuildsViewsByNameAndCachesConstructors() {
        ViewInflater inflater = new ViewInflater();
        // The inflater's constructor arguments get the themed context before any createView call.
        inflater.constructorArgs[0] = themed;
        // The constructor cache is static and shared across tests, so it is cleared to prove that
        // the next call fills it.
        ViewInflater.CONSTRUCTOR_CACHE.clear();
        // A short name plus a prefix resolves, and the cache key is the short name without the
        // prefix.
        assertEquals(TextView.class, inflater.createView(themed, "TextView", "android.widget.").getClass());
        assertTrue(ViewInflater.CONSTRUCTOR_CACHE.containsKey("TextView"));
        // the cached constructor is found by name alone
        assertEquals(TextView.class, inflater.createView(themed, "TextView", null).getClass());
        // A fully qualified name needs no prefix.
        assertEquals(Button.class, inflater.createView(themed, "android.widget.Button", null).getClass());
        // A class that is not a View gives null and, as checked below, is not cached.
        assertNull(inflater.createView(themed, "java.lang.String", null));
        assertNull(inflater.createView(themed, "NoSuchView", "android.widget."));
        assertFalse(ViewInflater.CONSTRUCTOR_CACHE.containsKey("java.lang.String"));
        // the factories give AppCompat's widgets styled by the theme
        assertNotNull(inflater.createCheckBox(themed, null).getButtonDrawable());
    }

    @Test
    public void decorFrameLayoutClosesPanelOnOutsidePressAndGivesKeysToHostFirst() {
        AppWindow window = new AppWindow(app);
        DecorFrameLayout decor = new DecorFrameLayout(window, themed);
        List<Integer> childKeys = new ArrayList<>();
        View child = new View(themed);
        child.setFocusableInTouchMode(true);
        child.setOnKeyListener((v, code, e) -> childKeys.add(code));
        decor.addView(child);
        decor.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 100, 100);
        assertTrue(child.requestFocus());
        // Marking panel 0 open lets the decor's outside-press and back-key handling apply.
        AppWindow.PanelState panel = window.getPanelState(0);
        panel.isOpen = true;

        // In the 100 x 100 layout, a DOWN 5 px past the right edge is not taken, and neither is a
        // MOVE far outside. A DOWN 6 px above the top is intercepted and closes the panel.
        assertFalse(decor.onInterceptTouchEvent(press(MotionEvent.ACTION_DOWN, 105, 50)));
        assertFalse(decor.onInterceptTouchEvent(press(MotionEvent.ACTION_MOVE, 200, 50)));
        assertTrue(panel.isOpen);
        assertTrue(decor.onInterceptTouchEvent(press(MotionEvent.ACTION_DOWN, 50, -6)));
        assertFalse(panel.isOpen);

        panel.isOpen = true;
        // Back goes to the window first: both the down and the up are consumed, the panel closes,
        // and the focused child never sees them.
        assertTrue(decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(panel.isOpen);
        assertTrue(childKeys.isEmpty());
        // Other keys reach the focused child.
        assertTrue(decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(List.of(KeyEvent.KEYCODE_A), childKeys);

        decor.setBackgroundResource(android.R.color.black);
        assertEquals(Color.BLACK, ((ColorDrawable) decor.getBackground()).getColor());
    }

    private static MotionEvent press(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void keyDispatchAdapterReturnsTheDialogsAnswer() {
        AudioLibrary dialog = new AudioLibrary(themed);
        dialog.show();
        // Idling lets show() finish before keys are sent.
        ShadowLooper.idleMainLooper();
        KeyDispatchAdapter adapter = new KeyDispatchAdapter(dialog);
        // The adapter returns whatever the dialog answers: A is not handled, and back is handled
        // and dismisses the dialog.
        assertFalse(adapter.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(dialog.isShowing());
        assertTrue(adapter.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(adapter.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());
    }

    /**
     * Test subclass whose filter is built from an action list that can be changed; refresh calls
     * are counted. The two constructors cover the window host and the effects-operation host.
     */
    private static class Registration extends BroadcastRegistration {
        String[] actions = {Intent.ACTION_TIMEZONE_CHANGED};
        int refreshes;

        Registration(AppWindow window) { super(window); }

        Registration(SpecialEffectsOperation host, CancellationSignal signal) { super(host, signal); }

        @Override public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            return filter;
        }

        @Override public int getType() { return 0; }

        @Override public void refresh() { refreshes++; }
    }

    private long receiversFor(String action) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(action)).count();
    }

    @Test
    public void broadcastRegistrationRegistersOnceRefreshesAndUnregisters() {
        Registration reg = new Registration(new AppWindow(app));
        // Registering twice leaves a single receiver.
        reg.register();
        reg.register();
        assertEquals(1, receiversFor(Intent.ACTION_TIMEZONE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, reg.refreshes);
        // A second unregister is allowed and removes nothing more.
        reg.unregister();
        reg.unregister();
        assertEquals(0, receiversFor(Intent.ACTION_TIMEZONE_CHANGED));
        int before = shadowOf(app).getRegisteredReceivers().size();
        // With no actions the filter is empty, and register adds no receiver.
        reg.actions = new String[0];
        reg.register();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void broadcastRegistrationDetachCompletesHostAfterLastSignalAndMatchesConfig() {
        int[] completed = {0};
        // The completion callback counts how often the operation reports completion.
        SpecialEffectsOperation op = new SpecialEffectsOperation(2, new SpecialEffectsOperation.Target(Lifecycle.State.CREATED), () -> completed[0]++);
        CancellationSignal first = new CancellationSignal(), second = new CancellationSignal();
        op.specialEffectsSignals.add(first);
        op.specialEffectsSignals.add(second);
        Registration one = new Registration(op, first), two = new Registration(op, second);
        // Detaching twice with the first signal completes nothing while the second signal is still
        // held.
        one.detach();
        one.detach();
        assertEquals(0, completed[0]);
        // Completion comes only after the last signal is detached, and only once.
        two.detach();
        assertEquals(1, completed[0]);
        two.detach();
        assertEquals(1, completed[0]);
        // equal states, or neither of them 2 (CREATED's ordinal)
        assertTrue(one.matchesConfig());
        // An operation built with 3 compared against the CREATED target does not match.
        assertFalse(new Registration(new SpecialEffectsOperation(3, op.target, null), first).matchesConfig());
        op.target.state = Lifecycle.State.RESUMED;
        assertFalse(one.matchesConfig());
        assertTrue(new Registration(new SpecialEffectsOperation(3, op.target, null), first).matchesConfig());
    }

    @Test
    public void backgroundTaskRunsReleasesHandsTypefaceAndPostsProfileWrite() {
        List<String> calls = new ArrayList<>();
        // Kind 0 runs the runnable, then calls the releasable.
        new BackgroundTask((Releasable) () -> calls.add("release"), 0, (Runnable) () -> calls.add("run")).run();
        assertEquals(List.of("run", "release"), calls);
        BackgroundTask failing = new BackgroundTask((Releasable) () -> calls.add("released"), 0,
                (Runnable) () -> { throw new IllegalStateException("boom"); });
        // The exception still propagates, and the release has already been recorded.
        assertEquals("boom", assertThrows(IllegalStateException.class, failing::run).getMessage());
        assertEquals("released", calls.get(2));

        Typeface[] got = new Typeface[1];
        // Kind 1 hands the typeface to the font callback during run().
        new BackgroundTask(new ResourcesCompat.FontCallback() {
            @Override public void onFontRetrieved(Typeface typeface) { got[0] = typeface; }
            @Override public void onFontRetrievalFailed(int reason) { }
        }, 1, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, got[0]);

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The queue is drained first so that Duration.ZERO means no task is pending.
        ShadowLooper.idleMainLooper();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        long now = SystemClock.uptimeMillis();
        // Kind 2 posts a delayed task on the main looper: the delay measured from now is between
        // 5000 and 6000 ms.
        new BackgroundTask(null, 2, app).run();
        long delay = looper.getNextScheduledTaskTime().toMillis() - now;
        assertTrue("delay " + delay, delay >= 5000 && delay < 6000);
        // After 4999 ms the task is still queued; 1001 ms more, 6000 ms in all, runs it.
        looper.idleFor(Duration.ofMillis(4999));
        assertNotEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        looper.idleFor(Duration.ofMillis(1001));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void parcelWriterFieldsAreFoundInOrderAndBranchStopsAtParent() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        for (int id : new int[]{1, 3, 5}) {
            // Each int value is preceded by the field header startField writes for its id.
            writer.startField(id);
            parcel.writeInt(id * 11);
        }
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        // A branch made before reading starts spans up to the end of the data.
        assertEquals(parcel.dataSize(), reader.createNewBranchWriter().endPosition);
        assertTrue(reader.hasField(1));
        assertEquals(11, parcel.readInt());
        // Asking for a missing id returns false without passing field 3, which is still found
        // next.
        assertFalse(reader.hasField(2));
        assertTrue(reader.hasField(3));
        assertEquals(33, parcel.readInt());
        // A branch made mid-read starts at the current data position and ends at the reader's
        // position field.
        ParcelWriter branch = reader.createNewBranchWriter();
        assertEquals(reader.position, branch.endPosition);
        assertEquals(parcel.dataPosition(), branch.startPosition);
        assertTrue(reader.hasField(5));
        assertEquals(55, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void actionClickListenerKinds() {
        WebPanelActivity activity = Robolectric.buildActivity(WebPanelActivity.class).setup().get();
        // The back button in the web panel finishes the activity.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());

        EditText field = new EditText(themed);
        View icon = new View(themed);
        field.setText("abc");
        // Kind 2 clears the field and hides its icon.
        new ActionClickListener(2, new ClearTextIcon(field, icon)).onClick(icon);
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, icon.getVisibility());
        View other = new View(themed);
        // Without a field, nothing changes and the icon stays visible.
        new ActionClickListener(2, new ClearTextIcon(null, other)).onClick(other);
        assertEquals(View.VISIBLE, other.getVisibility());

        int[] clicks = {0};
        icon.setOnClickListener(v -> clicks[0]++);
        // Kind 3 performs the icon's own click, whatever view is passed.
        new ActionClickListener(3, new ClickableIcon(icon)).onClick(null);
        assertEquals(1, clicks[0]);

        field.setText("secret");
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        field.setSelection(3);
        // Kind 4 removes the password mask, keeps the cursor at 3 and activates the icon.
        new ActionClickListener(4, new PasswordToggleIcon(field, icon)).onClick(icon);
        assertNull(field.getTransformationMethod());
        assertEquals(3, field.getSelectionEnd());
        assertTrue(icon.isActivated());
        // Kind 7 with the same icon puts the mask back and deactivates it, again keeping the
        // cursor.
        new ActionClickListener(7, new PasswordToggleIcon(field, icon)).onClick(icon);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, field.getSelectionEnd());
        assertFalse(icon.isActivated());
    }

    /**
     * Shared alarm with Monday and Tuesday, a 15 s duration and volume 80.
     */
    private static Alarm alarm(String id) {
        return new Alarm(id, "normal", "Entrada", "08:00:00", new ArrayList<>(List.of(1, 2)), true,
                "single", "tone1", "", "fixed", 15, 0, 80, true);
    }

    @Test
    public void matchFilterRemovesOnlyTheMatchingElement() {
        List<Alarm> alarms = new ArrayList<>(List.of(alarm("a1"), alarm("a2")));
        // Kind 0 matches alarms by id, kind 1 matches plain strings, and kind 2 matches holidays
        // by id.
        assertTrue(MutableCollections.removeIf(alarms, new MatchFilter("a1", 0)));
        assertEquals("a2", alarms.get(0).id);
        List<String> ids = new ArrayList<>(List.of("x", "y"));
        assertTrue(MutableCollections.removeIf(ids, new MatchFilter("y", 1)));
        assertEquals(List.of("x"), ids);
        List<Holiday> holidays = new ArrayList<>(List.of(new Holiday("h1", "N", "2024-12-24", "2024-12-26")));
        assertFalse(MutableCollections.removeIf(holidays, new MatchFilter("h2", 2)));
        assertTrue(MutableCollections.removeIf(holidays, new MatchFilter("h1", 2)));
        List<Playlist> lists = new ArrayList<>(List.of(new Playlist("p1", "L", List.of(), false)));
        // Kind 3 matches a playlist by its id; kind 9 with an id that does not match gives false.
        assertTrue(new MatchFilter("p1", 3).invoke(lists.get(0)));
        assertFalse(new MatchFilter("p2", 9).invoke(lists.get(0)));
    }

    @Test
    public void formattersRenderElements() {
        List<Object> self = new ArrayList<>();
        // Renders elements the way a collection's toString does, writing "(this Collection)" for
        // the list it was given.
        SettingsApplier render = new SettingsApplier(1, self);
        assertEquals("(this Collection)", render.invoke(self));
        assertEquals("[]", render.invoke(new ArrayList<>()));
        assertEquals("7", render.invoke(7));
        assertEquals("null", render.invoke(null));

        // A limit of -1 means no truncation; the formatter turns each address into an "IP | Puerto
        // 8080" line.
        assertEquals("IP: 10.0.0.2  |  Puerto: 8080\nIP: 10.0.0.3  |  Puerto: 8080", CollectionsKt.joinToString(
                List.of("10.0.0.2", "10.0.0.3"), "\n", "", "", -1, "...", ConnectionFormatter.ipLabelFormatter));
        ConnectionFormatter hex = new ConnectionFormatter(1);
        // Kind 1 writes the low byte as two lowercase hex digits: -1 gives ff, 10 gives 0a, -128
        // gives 80.
        assertEquals("ff", hex.invoke((byte) -1));
        assertEquals("0a", hex.invoke(10));
        assertEquals("80", hex.invoke((byte) -128));
    }

    @Test
    public void alarmUpdaterChangesOnlyPresentKeysWithinBounds() throws Exception {
        HttpServer server = new HttpServer(app);
        Alarm a = alarm("a1");
        // Only keys present in the JSON change the alarm. The time " 7:5" is trimmed and padded,
        // duration 99999 drops to 36000, volume 5 rises to 10 and offset -3 rises to 0.
        new AlarmUpdater(new JSONObject("{\"time\":\" 7:5\",\"days\":[6,7],\"durationSeconds\":99999,"
                + "\"volume\":5,\"startOffsetSeconds\":-3,\"enabled\":false}"), server).invoke(a);
        assertEquals("07:05:00", a.time);
        assertEquals(List.of(6, 7), a.days);
        assertEquals(36000, a.durationSeconds);
        assertEquals(10, a.volume);
        assertEquals(0, a.startOffsetSeconds);
        assertFalse(a.enabled);
        assertEquals("Entrada", a.name);
        assertEquals("tone1", a.audioId);
        assertEquals("normal", a.profileId);
        // Duration 0 rises to 1 and volume 500 drops to 100. A days value that is not an array
        // leaves the days unchanged.
        new AlarmUpdater(new JSONObject("{\"name\":\"Salida\",\"durationSeconds\":0,\"volume\":500,"
                + "\"startOffsetSeconds\":4,\"days\":\"x\"}"), server).invoke(a);
        assertEquals("Salida", a.name);
        assertEquals(1, a.durationSeconds);
        assertEquals(100, a.volume);
        assertEquals(4, a.startOffsetSeconds);
        assertEquals(List.of(6, 7), a.days);
    }
}
