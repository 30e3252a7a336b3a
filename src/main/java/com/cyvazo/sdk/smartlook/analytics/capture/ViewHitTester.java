/*
 * Hit-tests a view tree against a screen point and reports view bounds and names for touch
 * recording. findTouchTarget follows the topmost visible child near the point, level by level from
 * the given root, then prefers the deepest view on that path with a click listener. The other
 * helpers search the tree for a given view or for WebViews and return their global visible
 * rectangles, or walk the tree from its root.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvazo.sdk.smartlook.analytics.events.ScreenRect;

import java.util.ArrayList;
import java.util.List;

final class ViewHitTester {
    /**
     * Builds the path from viewGroup downward, taking at each level the child that findTopChild
     * picks. It stops at a non-group view or when no child is near the point; an empty list means
     * no child of viewGroup is near.
     */
    private static List<View> collectHitViews(ViewGroup viewGroup, int x, int y) {
        View topChild;
        ArrayList<View> arrayList = new ArrayList<>();
        for (topChild = ViewHitTester.findTopChild(viewGroup, x, y); topChild != null; topChild = ViewHitTester.findTopChild((ViewGroup)topChild, x, y)) {
            arrayList.add(topChild);
            if (!(topChild instanceof ViewGroup)) break;
        }
        return arrayList;
    }

    /**
     * Returns the deepest view on the path with a click listener, since later entries overwrite
     * earlier ones; without one, the deepest view on the path; with an empty path, null. A
     * non-group view is returned only if it is near the point itself.
     */
    public static View findTouchTarget(View view, int x, int y) {
        View clickable = null;
        if (view instanceof ViewGroup) {
            List<View> list = ViewHitTester.collectHitViews((ViewGroup)view, x, y);
            for (View hitView : list) {
                if (!hitView.hasOnClickListeners()) continue;
                clickable = hitView;
            }
            if (clickable == null && !list.isEmpty()) {
                return list.get(list.size() - 1);
            }
        } else if (ViewHitTester.isNearPoint(x, y, view)) {
            return view;
        }
        return clickable;
    }

    private static View findTopChild(ViewGroup viewGroup, int x, int y) {
        View childAt;
        // Null until the first match, so any Z, including a negative one, can win first.
        Float topZ = null;
        View view = null;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            childAt = viewGroup.getChildAt(i);
            boolean isNearPoint = ViewHitTester.isNearPoint(x, y, childAt);
            boolean isVisible = childAt.getVisibility() == View.VISIBLE;
            if (isNearPoint && isVisible) {
                // Without elevation support the last matching child wins
                if (Build.VERSION.SDK_INT < 21) {
                    view = childAt;
                } else if (topZ == null || childAt.getZ() >= topZ) {
                    topZ = childAt.getZ();
                    view = childAt;
                }
            }
        }
        return view;
    }

    /**
     * Depth-first search by equals. Returns the view's global visible rectangle as left, top,
     * right, bottom, or null when the view is not in the tree.
     */
    static ScreenRect findBoundsOf(ViewGroup viewGroup, View view) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View childAt = viewGroup.getChildAt(i);
            if (childAt.equals(view)) {
                final Rect rect = new Rect();
                childAt.getGlobalVisibleRect(rect);
                return new ScreenRect(rect.left, rect.top, rect.right, rect.bottom);
            } else if (childAt instanceof ViewGroup) {
                final ScreenRect boundsOf = ViewHitTester.findBoundsOf((ViewGroup) childAt, view);
                if (boundsOf != null) {
                    return boundsOf;
                }
                continue;
            }
        }
        return null;
    }

    /**
     * Appends the visible rectangle of every view whose class is exactly WebView. Subclasses are
     * not matched and are searched as groups instead, and a matched WebView's own children are not
     * searched.
     */
    static void collectWebViewBounds(ViewGroup viewGroup, ArrayList<ScreenRect> list) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View childAt = viewGroup.getChildAt(i);
            if (childAt.getClass().equals(WebView.class)) {
                final Rect rect = new Rect();
                childAt.getGlobalVisibleRect(rect);
                final ScreenRect webViewBounds = new ScreenRect(rect.left, rect.top, rect.right, rect.bottom);
                StringBuilder si = new StringBuilder(" WEBVIEW-CHECK : ");
                si.append(webViewBounds.toString());
                list.add(webViewBounds);
            } else if (childAt instanceof ViewGroup) {
                ViewHitTester.collectWebViewBounds((ViewGroup) childAt, list);
            }
        }
    }

    static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    static String getResourceName(Context context, View view) {
        try {
            // Falls back to UNKNOWN when the id does not resolve to a resource name.
            return context.getResources().getResourceName(view.getId());
        } catch (Resources.NotFoundException ex) {
            return "UNKNOWN";
        }
    }

    static ScreenRect getVisibleBounds(View view) {
        final Rect globalRect = ViewHitTester.getGlobalRect(view);
        // Left and top come from the visible rectangle, but the last two values are the view's
        // full width and height, whereas findBoundsOf passes right and bottom.
        return new ScreenRect(globalRect.left, globalRect.top, view.getWidth(), view.getHeight());
    }

    /**
     * Climbs to the root, walks all descendants depth-first and returns the root; tag is put
     * before each line.
     */
    static View logViewHierarchy(View view, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append(" : traversing: ");
        sb.append(view.getClass().getSimpleName());
        sb.append(", id: ");
        sb.append(view.getId());
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            return logViewHierarchy((View) view.getParent(), tag);
        }
        logChildren(view, tag, 0);
        return view;
    }

    // Hit test with a 30px tolerance in each direction
    private static boolean isNearPoint(int x, int y, View view) {
        // Only straight shifts are tried. A rect spanning 0..100 on both axes matches (120, 50)
        // through x-30 = 90, but not (120, 120), since no single shift brings both coordinates
        // inside.
        Rect rect = getScreenRect(view);
        return rect.contains(x, y)
                || rect.contains(x - 30, y)
                || rect.contains(x, y - 30)
                || rect.contains(x + 30, y)
                || rect.contains(x, y + 30);
    }

    public static Rect getScreenRect(View view) {
        int[] gLocationOnScreen = new int[2];

        view.getLocationOnScreen(gLocationOnScreen);
        // Unclipped rectangle: the on-screen origin plus the full size, even where a parent hides
        // part of the view.
        return new Rect(gLocationOnScreen[0], gLocationOnScreen[1], gLocationOnScreen[0] + view.getWidth(), gLocationOnScreen[1] + view.getHeight());
    }

    private static Rect getGlobalRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    private static void logChildren(View view, String tag, int depth) {
        StringBuilder sb;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                sb = new StringBuilder();
                sb.append(tag);
                sb.append(" : ");
                sb.append(indent("view: " + childAt.getClass().getSimpleName() + "(" + childAt.getId() + ")", depth));
                logChildren(childAt, tag, depth + 1);
            }
        }
    }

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
}
