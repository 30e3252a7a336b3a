/*
 * Builds a bitmap of everything an activity's windows show. collectWindows reads the window
 * manager's private root and params collections by reflection and turns each shown root view into
 * a WindowEntry with on-screen bounds. It then shifts all bounds so the smallest left and top
 * become zero, and moves each activity's base window ahead of its application windows.
 * composeActivityBitmap sizes a bitmap to the largest right and bottom edge and draws the entries
 * in list order, so later windows paint over earlier ones. TextureView content is pasted in
 * separately from its getBitmap, with the areas of views lying above it cut out. Static fields
 * carry state between these steps and are reset after each window, so two captures running at once
 * would share and reset the same fields.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvazo.sdk.smartlook.core.AppContext;
import com.cyvazo.sdk.smartlook.core.Identity;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WindowCapture {
    /**
     * Framebuffer size used by readFramebuffer; it stays zero until setScreenSize is called.
     */
    private static int frameWidth;
    private static int frameHeight;
    private static boolean captureRequested;
    /**
     * Time of the last framebuffer read in epoch milliseconds; zero means no read has happened
     * yet.
     */
    private static long lastCaptureTime;
    /**
     * Latest framebuffer snapshot; once set, composeActivityBitmap returns it instead of drawing
     * the windows.
     */
    private static Bitmap frameBitmap;
    /**
     * TextureView found by the first traversal of the current window; null means there is nothing
     * to paste.
     */
    private static TextureView textureView;
    /**
     * Window being drawn; its root view is where the click-target search starts during the second
     * traversal.
     */
    private static WindowEntry currentWindow;
    /**
     * Right and bottom edge of the last window that kept its own frame on API 28 and up. Offset
     * windows reuse this extent, and it persists across captures.
     */
    private static int lastWindowRight;
    private static int lastWindowBottom;
    /**
     * Overlaps of the TextureView with views found above it; each one is cleared from the texture
     * mask.
     */
    private static List<Rect> rectsToClear;
    /**
     * Result of findClickTarget, which returns null and reports its pick only through this field.
     */
    public static View clickTarget;
    public static boolean lastKnownWithListener;
    public static ViewGroup rootGroup;
    /**
     * Depth of the current clickTarget; -1 means none, so a child at depth 0 can win.
     */
    public static int depthMax;
    /**
     * Throws when no shown window is found; see composeActivityBitmap.
     */
    public static Bitmap captureActivity(Activity activity) throws Exception {
        return composeActivityBitmap(activity);
    }

    public static void setScreenSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * Reads the GL framebuffer at most once per 450 ms. With the last read at t=1000, a call at
     * 1400 only sets the flag, while a call at 1451 reads again. The calling thread needs a
     * current GL context, and the size must already be set by setScreenSize.
     */
    public static void requestCapture() {
        captureRequested = true;
        if (lastCaptureTime == 0 || System.currentTimeMillis() - lastCaptureTime > 450) {
            lastCaptureTime = System.currentTimeMillis();
            frameBitmap = readFramebuffer();
        }
    }

    private static Bitmap composeActivityBitmap(Activity activity) throws Exception {
        List<WindowEntry> windowEntries;
        Bitmap resultBitmap;
        // Starting at MIN_VALUE means the first entry always sets both sizes.
        int width = Integer.MIN_VALUE;
        int height = Integer.MIN_VALUE;
        windowEntries = WindowCapture.collectWindows(activity);
        // collectWindows returns an empty list when no root view is shown, and then there is
        // nothing to size the bitmap from.
        if (windowEntries.isEmpty()) {
            throw new Exception();
        }

        // Bounds already start at zero, so the largest right and bottom give the size. Entries
        // ending at (1080, 2000) and (900, 1500) give a 1080 x 2000 bitmap.
        for (int i =0; i < windowEntries.size(); i++) {
            if (windowEntries.get(i).bounds.right > width) {
                width = windowEntries.get(i).bounds.right;
            }
            if (windowEntries.get(i).bounds.bottom > height) {
                height = windowEntries.get(i).bounds.bottom;
            }
        }
        resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A framebuffer snapshot from requestCapture takes precedence over drawing the windows.
        if (frameBitmap != null) {
            return frameBitmap;
        }
        drawWindows(windowEntries, resultBitmap);
        return resultBitmap;
    }

    private static void drawWindows(List<WindowEntry> windowEntries, Bitmap bitmap) {
        for (WindowEntry windowEntry : windowEntries) {
            drawWindow(windowEntry, bitmap);
        }
    }

    private static void drawWindow(WindowEntry windowEntry, Bitmap bitmap) {
        // First pass, with flag false, records the TextureView of the hierarchy in textureView;
        // when there are several, the last one visited wins.
        if (Identity.isTextureCaptureEnabled()) {
            WindowCapture.traverseWindow(windowEntry, false);
        }
        // Bit 2 is the platform's FLAG_DIM_BEHIND. The whole bitmap, including windows already
        // drawn, is darkened by dimAmount; for example, 0.5 gives alpha 127.
        if ((windowEntry.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            new Canvas(bitmap).drawARGB((int)(255.0f * windowEntry.params.dimAmount), 0, 0, 0);
        }
        ViewHitTester.logViewHierarchy(windowEntry.view, " : ViewDebug");
        Canvas canvas = new Canvas(bitmap);
        // Moves the origin to the window's normalized position, so its root view draws where the
        // window sits.
        canvas.translate(windowEntry.bounds.left, windowEntry.bounds.top);
        windowEntry.view.draw(canvas);
        // Set before the second traversal, which starts its click-target search from this window's
        // root.
        currentWindow = windowEntry;
        // Until its surface is available, a TextureView has no content to paste.
        if (textureView != null && textureView.isAvailable()) {
            // The texture goes onto a separate full-size mask at its global visible position.
            // Overlapping areas can then be cleared without touching what the window already drew.
            Bitmap textureViewBitmap = textureView.getBitmap();
            Bitmap maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBitmap);
            Rect viewBounds = new Rect();
            textureView.getGlobalVisibleRect(viewBounds);
            maskCanvas.drawBitmap(textureViewBitmap, viewBounds.left, viewBounds.top, null);
            // Second pass, with flag true, fills rectsToClear with areas where another view lies
            // above the texture.
            WindowCapture.traverseWindow(windowEntry, true);
            // Punch out the areas covered by views drawn above the texture
            Paint paint = new Paint();
            paint.setColor(AppContext.getContext().getResources().getColor(android.R.color.transparent));
            // CLEAR mode zeroes the pixels whatever the paint colour is, so the window's own
            // drawing shows through those holes.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            for (Rect rect : rectsToClear) {
                maskCanvas.drawRect(rect, paint);
            }
            // The canvas is still translated, so the mask lands offset by the window's left and
            // top.
            canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, null);
        }
        // Resets all per-window state, so the next window starts with no texture, no rects to
        // clear and no click target.
        textureView = null;
        rectsToClear = new ArrayList<>();
        clickTarget = null;
        lastKnownWithListener = false;
        depthMax = -1;
        rootGroup = null;
    }

    /**
     * Reads frameWidth x frameHeight RGBA pixels from the current GL framebuffer into a bitmap.
     */
    private static Bitmap readFramebuffer() {
        IntBuffer pixels = IntBuffer.allocate(frameWidth * frameHeight);
        IntBuffer flipped = IntBuffer.allocate(frameWidth * frameHeight);
        GLES30.glReadPixels(0, 0, frameWidth, frameHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
        // OpenGL rows start at the bottom, so flip them vertically
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                // With frameHeight 3, source row 0 goes to row 2, row 2 goes to row 0, and row 1
                // stays in place.
                flipped.put((frameHeight - row - 1) * frameWidth + col, pixels.get(frameWidth * row + col));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(flipped);
        return bitmap;
    }

    private static void traverseWindow(WindowEntry windowEntry, boolean collectCovering) {
        WindowCapture.traverseToRoot(windowEntry.view, "", collectCovering);
    }

    /**
     * Climbs parents until one is null or not a ViewGroup, which marks the root view. It then
     * walks the whole tree from there and returns that root; tag is used only for logging.
     */
    public static View traverseToRoot(View view, String tag, boolean collectCovering) {
        Log.v(tag, "traversing: " + view.getClass().getSimpleName()+ ", id: " + view.getId());
        if (view.getParent() == null || !(view.getParent() instanceof ViewGroup)) {
            WindowCapture.traverseChildren(view, tag, 0, collectCovering);
            return view;
        }
        return WindowCapture.traverseToRoot((View)view.getParent(), tag, collectCovering);
    }

    /**
     * Depth-first walk over all descendants; depth is used only to indent the log line. With
     * collectCovering false it looks for a TextureView. With collectCovering true it collects
     * covering areas, and both textureView and currentWindow must be set.
     */
    private static void traverseChildren(View view, String tag, int depth, boolean collectCovering) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                Log.v(tag, indent("view: " + childAt.getClass().getSimpleName() + "(" + childAt.getId() + ")", depth));
                if (!collectCovering) {
                    if (TextureView.class.isAssignableFrom(childAt.getClass())) {
                        textureView = (TextureView)childAt;
                    }
                } else if (!TextureView.class.isAssignableFrom(childAt.getClass())) {
                    Rect rectTexture = new Rect();
                    Rect rectViewCandidate = new Rect();
                    textureView.getGlobalVisibleRect(rectTexture);
                    childAt.getGlobalVisibleRect(rectViewCandidate);
                    StringBuilder si = new StringBuilder(" : rect texture : ");
                    si.append(rectTexture.toString());
                    si = new StringBuilder(" : rect view candidate: ");
                    si.append(rectViewCandidate.toString());
                    si = new StringBuilder(" : rect view candidate: ");
                    si.append(rectViewCandidate.getClass().getSimpleName());
                    // When intersect returns true it shrinks rectTexture to the overlap, so the
                    // centre below and the stored rect are those of the overlap. Example: texture
                    // 0,0-1000,1000 and view 800,900-1200,1100 give overlap 800,900-1000,1000 and
                    // centre (900, 950).
                    if (rectTexture.intersect(rectViewCandidate) && childAt.isShown()) {
                        // Finds which view a tap at the overlap's centre would reach; the pick
                        // lands in clickTarget.
                        WindowCapture.findClickTarget((ViewGroup) currentWindow.view, (rectTexture.left + rectTexture.right) / 2, (rectTexture.top + rectTexture.bottom) / 2, -1, false);
                        // The overlap is cleared only when the view hit there has the candidate's
                        // class and that class is not the TextureView's.
                        if (clickTarget.getClass() != textureView.getClass()
                                && clickTarget.getClass() == childAt.getClass()) {
                            si = new StringBuilder(" : adding to viewsToConsider : ");
                            si.append(rectTexture.toString());
                            rectsToClear.add(rectTexture);
                        }
                        // Resets the search state so the next candidate starts from depthMax -1.
                        clickTarget = null;
                        lastKnownWithListener = false;
                        depthMax = -1;
                        rootGroup = null;
                    }
                }
                // Recurses into every child, including TextureViews and candidates that did not
                // match.
                WindowCapture.traverseChildren(childAt, tag, depth + 1, collectCovering);
            }
        }
    }

    /**
     * Prefixes depth spaces, so indent("a", 2) gives "  a"; zero or a negative depth returns text
     * unchanged.
     */
    private static String indent(String text, int depth) {
        if (depth <= 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + depth);
        for (int i = 0; i < depth; i++) {
            sb.append(' ');
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * Depth-first search under viewGroup for a leaf view containing point (x, y) in screen
     * coordinates. parentDepth is the parent's depth; pass -1 so that direct children get depth 0. The
     * result is left in clickTarget and depthMax, so callers must reset both first. A leaf
     * replaces the current pick when it contains the point, is at least as deep as depthMax, and
     * either has a click listener or lastKnownWithListener is false. Later leaves at equal depth
     * win ties, and z is passed down unchanged.
     */
    public static View findClickTarget(ViewGroup viewGroup, int x, int y, int parentDepth, boolean z) {
        Rect rectViewDebug;
        int[] location;
        int depth = parentDepth + 1;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            // ViewGroups are never picked themselves; only their descendants are tested.
            if (childAt instanceof ViewGroup) {
                location = new int[2];
                childAt.getLocationOnScreen(location);
                StringBuilder si = new StringBuilder(" : viewDebug : ");
                si.append(childAt.getClass().getSimpleName());
                rectViewDebug = new Rect(location[0], location[1], location[0] + childAt.getWidth(), location[1] + childAt.getHeight());
                WindowCapture.findClickTarget((ViewGroup)childAt, x, y, depth, z);
            } else {
                location = new int[2];
                childAt.getLocationOnScreen(location);
                rectViewDebug = new Rect(location[0], location[1], location[0] + childAt.getWidth(), location[1] + childAt.getHeight());
                StringBuilder rectStringBuilder = new StringBuilder(" : going to check child: ");
                rectStringBuilder.append(childAt.getClass().getSimpleName());
                rectStringBuilder = new StringBuilder(" : going to check child: ");
                rectStringBuilder.append(rectViewDebug.contains(x, y));
                rectStringBuilder = new StringBuilder(" : going to check child depthMax: ");
                rectStringBuilder.append(depthMax);
                rectStringBuilder = new StringBuilder(" : going to check child has listener: ");
                rectStringBuilder.append(childAt.hasOnClickListeners());
                rectStringBuilder = new StringBuilder(" : going to check child lastKnownWithListener: ");
                rectStringBuilder.append(lastKnownWithListener);
                // Containment uses the unclipped rectangle built from getLocationOnScreen and the
                // view's size.
                if (rectViewDebug.contains(x, y) && depth >= depthMax && (childAt.hasOnClickListeners() || !lastKnownWithListener)) {
                    rectStringBuilder = new StringBuilder(" : TRACKING child has listener: ");
                    rectStringBuilder.append(childAt.hasOnClickListeners());
                    rectStringBuilder = new StringBuilder(" : TRACKING child lastKnownWithListener: ");
                    rectStringBuilder.append(lastKnownWithListener);
                    depthMax = depth;
                    clickTarget = childAt;
                }
            }
        }
        return null;
    }

    /**
     * One root view with its bounds in bitmap coordinates and its layout params; normalizeOffsets
     * mutates bounds in place.
     */
    final static class WindowEntry {
        final View view;
        private final Rect bounds;
        private final WindowManager.LayoutParams params;

        WindowEntry(View view, Rect rect, WindowManager.LayoutParams layoutParams) {
            this.view = view;
            StringBuilder si = new StringBuilder(" : SSHandler : view is : ");
            si.append(view.getClass().getName());
            bounds = rect;
            params = layoutParams;
        }

        /**
         * Type 2 is WindowManager.LayoutParams.TYPE_APPLICATION.
         */
        final boolean isApplicationWindow() {
            return params.type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        /**
         * Type 1 is WindowManager.LayoutParams.TYPE_BASE_APPLICATION, the base window of an
         * activity.
         */
        final boolean isBaseApplicationWindow() {
            return params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        /**
         * reorderWindows uses this to find which activity owns the window.
         */
        final Context getContext() {
            return view.getContext();
        }
    }

    /**
     * Reads the private fields of the platform window manager by reflection. Up to API 16 the
     * holder is mWindowManager and later it is mGlobal; from it come mRoots and mParams, which are
     * lists from API 19 and arrays before. Any missing field throws NoSuchFieldException.
     */
    static List<WindowEntry> collectWindows(Activity activity) throws Exception {
        Object windowManager;
        if (Build.VERSION.SDK_INT <= 16) {
            windowManager = WindowCapture.getHiddenFieldValue("mWindowManager", activity.getWindowManager());
        } else {
            windowManager = WindowCapture.getHiddenFieldValue("mGlobal", activity.getWindowManager());
        }
        Object roots = WindowCapture.getHiddenFieldValue("mRoots", windowManager);
        Object params = WindowCapture.getHiddenFieldValue("mParams", windowManager);
        Object[] viewObjects;
        WindowManager.LayoutParams[] layoutParams;
        if (Build.VERSION.SDK_INT >= 19) {
            List<?> viewList = (List<?>)roots;
            viewObjects = viewList.toArray();

            List<?> paramsList = (List<?>)params;
            layoutParams = paramsList.toArray(new WindowManager.LayoutParams[paramsList.size()]);
        } else {
            viewObjects = (Object[])roots;
            layoutParams = (WindowManager.LayoutParams[])params;
        }
        // Index i of the roots matches index i of the params, and collectWindowEntries relies on
        // this pairing.
        List<WindowEntry> windowEntries = collectWindowEntries(viewObjects, layoutParams);
        // With no entries there is nothing to normalize or reorder, and composeActivityBitmap then
        // throws.
        if (windowEntries.isEmpty()) {
            return Collections.emptyList();
        }
        // After normalizing, bounds start at zero, so composeActivityBitmap can size the bitmap
        // from right and bottom alone.
        normalizeOffsets(windowEntries);
        reorderWindows(windowEntries);
        return windowEntries;
    }

    /**
     * Turns each root object into a WindowEntry, skipping roots with no view or whose view is not
     * shown. The list keeps root order.
     */
    private static List<WindowEntry> collectWindowEntries(Object[] views, WindowManager.LayoutParams[] layoutParams)
            throws Exception {
        View view;
        Object attachInfo;
        int[] getLocationInWindow;
        int[] getLocationOnScreen;
        List<WindowEntry> windowEntries = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            Object object = views[i];
            view = (View) WindowCapture.getHiddenFieldValue("mView", object);
            if (view != null && view.isShown()) {
                Rect bounds = new Rect();
                // From API 28, bounds come from the view's visible display frame and on-screen
                // location instead of private fields.
                if (Build.VERSION.SDK_INT >= 28) {
                    Rect area = bounds;
                    view.getRootView().getWindowVisibleDisplayFrame(area);
                    int heightViaGetWindowVisibleFrame = view.getRootView().getHeight();
                    // Root height minus the visible frame's height, i.e. the part of the root the
                    // frame does not cover.
                    int statusBarHeight = (heightViaGetWindowVisibleFrame - (area.bottom - area.top));
                    StringBuilder si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : screenHeight / 3 : ");
                    si.append(heightViaGetWindowVisibleFrame / 3);

                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.left : ");
                    si.append(area.left);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.top : ");
                    si.append(area.top);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.right : ");
                    si.append(area.right);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.bottom : ");
                    si.append(area.bottom);
                    // When that part exceeds a third of the root height, the bottom is pushed down
                    // by it, less twice the top. Example: root 2000 and frame 60..1200 give 860 >
                    // 666, so the bottom becomes 1200 + 860 - 120 = 1940.
                    if (statusBarHeight > heightViaGetWindowVisibleFrame / 3) {
                        area.set(area.left,
                                area.top,
                                area.right,
                                area.bottom + statusBarHeight - (area.top << 1));
                    }
                    getLocationInWindow = new int[2];
                    view.getLocationInWindow(getLocationInWindow);
                    getLocationOnScreen = new int[2];
                    view.getLocationOnScreen(getLocationOnScreen);

                    // Non-decor windows placed away from the origin reuse the last decor window's extent
                    if (!view.getClass().getName().equals("com.android.internal.policy.DecorView")
                            && ((getLocationOnScreen[0] != 0) || (getLocationOnScreen[1] != 0))) {
                        // Such windows take their on-screen position as left and top and the
                        // stored extent as right and bottom. Windows earlier in the list update
                        // that extent; with none yet, it holds the previous capture's values or
                        // zero.
                        area.set(getLocationOnScreen[0], getLocationOnScreen[1], lastWindowRight, lastWindowBottom);
                    } else {
                        // DecorView windows, and any window at the origin, set the extent reused
                        // above.
                        lastWindowRight = area.right;
                        lastWindowBottom = area.bottom;
                    }
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ");
                    si.append(getLocationInWindow[0]);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ");
                    si.append(getLocationInWindow[1]);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ");
                    si.append(getLocationOnScreen[0]);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ");
                    si.append(getLocationOnScreen[1]);
                    view.getRootView().getLocationInWindow(getLocationInWindow);
                    view.getRootView().getLocationOnScreen(getLocationOnScreen);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ");
                    si.append(getLocationInWindow[0]);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ");
                    si.append(getLocationInWindow[1]);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ");
                    si.append(getLocationOnScreen[0]);
                    si = new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ");
                    si.append(getLocationOnScreen[1]);
                } else {
                    // Below API 28, bounds come from the root's private attach info and window
                    // frame: position from mWindowLeft and mWindowTop, size from mWinFrame.
                    attachInfo = WindowCapture.getHiddenFieldValue("mAttachInfo", object);
                    int windowTop = (Integer)WindowCapture.getHiddenFieldValue("mWindowTop", attachInfo);
                    int windowLeft = (Integer)WindowCapture.getHiddenFieldValue("mWindowLeft", attachInfo);
                    Rect frameRect = (Rect)WindowCapture.getHiddenFieldValue("mWinFrame", object);

                    bounds = new Rect(windowLeft,
                            windowTop,
                            windowLeft + frameRect.width(),
                            windowTop + frameRect.height());
                }
                // layoutParams[i] relies on the params array having the same order and length as
                // views.
                windowEntries.add(new WindowEntry(view, bounds, layoutParams[i]));
            }
        }
        return windowEntries;
    }

    /**
     * Shifts every entry so the smallest left and smallest top become 0; the two minima may come
     * from different windows. Example: bounds starting at (0,63) and (100,300) shift by (0,-63) to
     * (0,0) and (100,237).
     */
    private static void normalizeOffsets(List<WindowEntry> windowEntries) {
        int topOffset, leftOffset;
        topOffset = Integer.MAX_VALUE;
        leftOffset = Integer.MAX_VALUE;
        for (WindowEntry wEntry : windowEntries) {
            if (wEntry.bounds.top < topOffset) {
                topOffset = wEntry.bounds.top;
            }
            if (wEntry.bounds.left < leftOffset) {
                leftOffset = wEntry.bounds.left;
            }
        }
        for (WindowEntry wEntry : windowEntries) {
            wEntry.bounds.offset(-leftOffset, -topOffset);
        }
    }

    /**
     * For each application window, moves the first later base window of the same activity into its
     * slot, so the base window is drawn first. If an application window's context leads to no
     * activity, the method returns and leaves the rest of the list as it is.
     */
    private static void reorderWindows(List<WindowEntry> windowEntries) {
        Activity activity;
        if (windowEntries.size() <= 1) {
            return;
        }
        for (int i = 0; i < windowEntries.size() - 1; i++) {
            WindowEntry first = windowEntries.get(i);
            if (first.isApplicationWindow()) {
                activity = WindowCapture.findActivity(first.getContext());
                if (activity == null) {
                    return;
                }
                for (int i2 = i + 1; i2 < windowEntries.size(); i2++) {
                    WindowEntry second = windowEntries.get(i2);
                    if (second.isBaseApplicationWindow() && WindowCapture.findActivity(second.getContext()) == activity) {
                        // Removing and then adding at i shifts the application window, and
                        // everything after it up to the old slot, one step down.
                        windowEntries.remove(second);
                        windowEntries.add(i, second);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It stops with null at an
     * Application, at a non-wrapper context, or when the base context is null.
     */
    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            if (!(context instanceof ContextWrapper) || (context instanceof Application)) {
                break;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    private static Object getHiddenFieldValue(String fieldName, Object obj) throws Exception {
        return WindowCapture.readFieldValue(fieldName, obj);
    }

    /**
     * The field is looked up on the object's runtime class and its superclasses; setAccessible
     * lets private fields be read.
     */
    private static Object readFieldValue(String fieldName, Object obj) throws NoSuchFieldException, IllegalAccessException {
        Field field = WindowCapture.findField(fieldName,obj.getClass());
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Walks from cls up to, but not including, Object and returns the first declared field with
     * that name, so a subclass field hides one of the same name above it. Throws
     * NoSuchFieldException when no class below Object declares it.
     */
    static Field findField(String fieldName, Class cls) throws NoSuchFieldException {
        Class current = cls;
        while (current != Object.class) {
            for (Field attribute : current.getDeclaredFields()) {
                if (fieldName.equals(attribute.getName())) {
                    return attribute;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + cls);
    }

    static {
        // Initial search and texture state, matching what drawWindow resets after each window.
        textureView = null;
        rectsToClear = new ArrayList<>();
        lastKnownWithListener = false;
        depthMax = -1;
    }
}
