/*
 * Forwards every Window.Callback method unchanged to the callback given at construction. A
 * subclass can override single methods, such as touch dispatch, and the window's original handler
 * still sees every event. The wrapped callback is fixed once and used by all the forwarding
 * methods. Each return value, including nullable panel views and action modes, is exactly what the
 * wrapped callback returns, so the wrapper adds no behaviour of its own.
 */
package com.cyvazo.sdk.smartlook.analytics.monitor;

import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public abstract class WindowCallbackWrapper implements Window.Callback {
    /**
     * Set once in the constructor and never replaced. Every method below calls through it, so a
     * null here makes the first forwarded window event throw.
     */
    private final Window.Callback wrappedCallback;

    /**
     * Package-private, so only subclasses in this package can create a wrapper.
     */
    WindowCallbackWrapper(Window.Callback callback) {
        wrappedCallback = callback;
    }

    /**
     * Key events pass straight through, including their handled result, so the wrapper never
     * changes how keys are consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return wrappedCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return wrappedCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // TouchWindowCallback reaches the original handler through this method after its own
        // tracking. The wrapped callback's result decides whether the touch counts as handled.
        return wrappedCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return wrappedCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return wrappedCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Nullable
    @Override
    public View onCreatePanelView(int featureId) {
        return wrappedCallback.onCreatePanelView(featureId);
    }

    /**
     * TouchWindowCallback overrides this and the other menu methods only to call back here, so
     * menu handling stays with the original callback.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrappedCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrappedCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrappedCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrappedCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        wrappedCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        wrappedCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus, attach and detach notifications go through untouched, so the original callback
        // sees the window's full lifecycle.
        wrappedCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        wrappedCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        wrappedCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        wrappedCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return wrappedCallback.onSearchRequested();
    }

    /**
     * Passes the SearchEvent through untouched, with the same result as the original callback.
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrappedCallback.onSearchRequested(searchEvent);
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrappedCallback.onWindowStartingActionMode(callback);
    }

    /**
     * The overload with a type argument returns whatever mode the original callback creates, or
     * null if it creates none.
     */
    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int i) {
        return wrappedCallback.onWindowStartingActionMode(callback, i);
    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {
        wrappedCallback.onActionModeStarted(actionMode);
    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {
        wrappedCallback.onActionModeFinished(actionMode);
    }
}
