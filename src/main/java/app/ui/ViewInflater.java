/*
 * Creates views during layout inflation. Overridable factory methods return AppCompat versions of
 * common widgets, and createView builds any other View class by reflection. createView looks up a
 * (Context, AttributeSet) constructor in a static cache keyed by element name. On a miss it loads
 * and caches the constructor, then calls it with the values in constructorArgs.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.collection.SimpleArrayMap;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.reflect.Constructor;

public class ViewInflater {
    public static final Class[] CONSTRUCTOR_SIGNATURE = {Context.class, AttributeSet.class};
    public static final int[] HEADING_ATTRS = {android.R.attr.accessibilityHeading};
    /**
     * Every instance shares this cache. The key is the bare element name, so a constructor found
     * once under one prefix is reused for later calls with any prefix.
     */
    public static final SimpleArrayMap<String, Constructor<? extends View>> CONSTRUCTOR_CACHE = new SimpleArrayMap<>();
    public static final String[] PACKAGE_PREFIXES = {"android.widget.", "android.view.", "android.webkit."};
    public static final int[] PANE_TITLE_ATTRS = {android.R.attr.accessibilityPaneTitle};
    public static final int[] SCREEN_READER_ATTRS = {android.R.attr.screenReaderFocusable};
    public static final int[] ONCLICK_ATTRS = {android.R.attr.onClick};
    /**
     * Holds the two constructor arguments in the order of CONSTRUCTOR_SIGNATURE; createView passes
     * the slots as they stand at call time.
     */
    public final Object[] constructorArgs = new Object[2];

    public AppCompatTextView createTextView(Context context, AttributeSet attrs) {
        return new AppCompatTextView(context, attrs);
    }

    public AppCompatButton createButton(Context context, AttributeSet attrs) {
        // The third argument is the default style attribute, given as a resource id.
        return new AppCompatButton(context, attrs, 2130903183);
    }

    public AppCompatEditText createEditText(Context context, AttributeSet attrs) {
        return new AppCompatEditText(context, attrs, 2130903201);
    }

    public AppCompatImageView createImageView(Context context, AttributeSet attrs) {
        return new AppCompatImageView(context, attrs);
    }

    public AppCompatCheckBox createCheckBox(Context context, AttributeSet attrs) {
        return new AppCompatCheckBox(context, attrs);
    }

    public final View createView(Context context, String elementName, String prefix) {
        Constructor<? extends View> constructor = (Constructor) CONSTRUCTOR_CACHE.getOrDefault(elementName, null);
        try {
            if (constructor == null) {
                // The class is loaded without running its static initializers. A missing class, a
                // class that is not a View, or one without the two-argument constructor throws,
                // and the method returns null. Failures are not cached, so the lookup repeats on
                // every call.
                String className = prefix != null ? prefix.concat(elementName) : elementName;
                Class<? extends View> clazz = Class.forName(className, false, context.getClassLoader()).asSubclass(View.class);
                constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
                CONSTRUCTOR_CACHE.put(elementName, constructor);
            }
            constructor.setAccessible(true);
            return constructor.newInstance(constructorArgs);
        } catch (Exception ignored) {
            return null;
        }
    }
}
