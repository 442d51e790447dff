// Stand-in for the Facebook SDK's ViewHierarchy (facebook-core, not resolvable here): reads the
// touch listener a view already has, which View keeps in its ListenerInfo.
package com.facebook.appevents.codeless.internal;

import android.view.View;

import java.lang.reflect.Field;

public final class ViewHierarchy {
    public static final ViewHierarchy INSTANCE = new ViewHierarchy();

    private ViewHierarchy() {
    }

    /** Null when the view has no touch listener or its listener cannot be read. */
    public static View.OnTouchListener getExistingOnTouchListener(View view) {
        try {
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(view);
            if (listenerInfo == null) return null;
            Field touchListenerField = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
            touchListenerField.setAccessible(true);
            return (View.OnTouchListener) touchListenerField.get(listenerInfo);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
