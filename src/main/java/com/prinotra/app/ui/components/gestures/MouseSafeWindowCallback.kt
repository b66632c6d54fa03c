/*
 * Wraps an existing Window.Callback so that hover, scroll and mouse-sourced generic motion events
 * stop at the window and never reach its views. All other generic motion events, and every other
 * callback, go straight to the wrapped delegate and return its result. Install it in place of the
 * window's current callback, passing that callback as the delegate, so that normal window
 * behaviour keeps working.
 */
package com.prinotra.app.ui.components.gestures

import android.view.ActionMode
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * Decorator holding the original callback; apart from generic motion dispatch it adds no behaviour
 * and keeps no state of its own.
 */
internal class MouseSafeWindowCallback(
    private val delegate: Window.Callback
) : Window.Callback {
    // Hover and scroll events, and any generic event coming from a mouse, are consumed here
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Returning true reports the event as handled, so the delegate's view hierarchy is never
        // asked to process it.
        return when (ev.action) {
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_HOVER_EXIT,
            MotionEvent.ACTION_SCROLL -> true
            else -> {
                // A mouse event with an action other than those above, such as a button press
                // delivered as a generic event, is still consumed because the source bits mark it
                // as mouse input.
                if (ev.isFromSource(InputDevice.SOURCE_MOUSE)) true
                else delegate.dispatchGenericMotionEvent(ev)
            }
        }
    }

    /**
     * From here on each call is forwarded unchanged, so mouse input that arrives through
     * dispatchTouchEvent is not filtered by this class.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean = delegate.dispatchKeyEvent(event)
    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = delegate.dispatchKeyShortcutEvent(event)
    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean = delegate.dispatchPopulateAccessibilityEvent(event)
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean = delegate.dispatchTouchEvent(event)
    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = delegate.dispatchTrackballEvent(event)
    override fun onActionModeFinished(mode: ActionMode?) = delegate.onActionModeFinished(mode)
    override fun onActionModeStarted(mode: ActionMode?) = delegate.onActionModeStarted(mode)
    override fun onAttachedToWindow() = delegate.onAttachedToWindow()
    override fun onContentChanged() = delegate.onContentChanged()
    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = delegate.onCreatePanelMenu(featureId, menu)
    override fun onCreatePanelView(featureId: Int): View? = delegate.onCreatePanelView(featureId)
    override fun onDetachedFromWindow() = delegate.onDetachedFromWindow()
    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean = delegate.onMenuItemSelected(featureId, item)
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = delegate.onMenuOpened(featureId, menu)
    override fun onPanelClosed(featureId: Int, menu: Menu) = delegate.onPanelClosed(featureId, menu)
    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean = delegate.onPreparePanel(featureId, view, menu)
    override fun onSearchRequested(): Boolean = delegate.onSearchRequested()

    /**
     * Each overload is a separate interface method, so both search and action-mode variants must
     * forward on their own.
     */
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean = delegate.onSearchRequested(searchEvent)

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = delegate.onWindowAttributesChanged(attrs)
    override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? = delegate.onWindowStartingActionMode(callback)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        delegate.onWindowStartingActionMode(callback, type)
}
