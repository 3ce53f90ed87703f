// Stand-in for AndroidX MediaRouter (androidx.mediarouter.media), which no registry here serves:
// the routes of this process. A run or test adds and removes routes through the static registry
// (addRoute, removeRoute; the Cast stand-in's CastDevice.addStandIn does it for a Cast device);
// the callbacks whose selector a route matches hear of it on the main thread.
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    private static final MediaRouter INSTANCE = new MediaRouter();

    private final Map<String, RouteInfo> mRoutes = new LinkedHashMap<>();
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        // Ignores context and the calling thread, unlike AndroidX, which rejects a null context
        // and calls made off the main thread.
        return INSTANCE;
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mDescription;
        private final Bundle mExtras;
        private final List<String> mControlCategories;

        public RouteInfo(String id, String description, Bundle extras, Collection<String> controlCategories) {
            mId = id;
            mDescription = description;
            mExtras = extras;
            mControlCategories = new ArrayList<>(controlCategories);
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (mControlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + mId + ", " + mDescription + ", " + mControlCategories + "}";
        }
    }

    /** Stand-in registry: adds route, or replaces the route of the same id. */
    public static void addRoute(RouteInfo route) {
        synchronized (INSTANCE) {
            RouteInfo old = INSTANCE.mRoutes.put(route.mId, route);
            INSTANCE.tell(route, old == null ? Event.ADDED : Event.CHANGED);
        }
    }

    /** Stand-in registry: removes the route of that id, if there is one. */
    public static void removeRoute(String routeId) {
        synchronized (INSTANCE) {
            RouteInfo old = INSTANCE.mRoutes.remove(routeId);
            if (old != null) {
                INSTANCE.tell(old, Event.REMOVED);
            }
        }
    }

    private enum Event { ADDED, CHANGED, REMOVED }

    private void tell(RouteInfo route, Event event) {
        for (Map.Entry<Callback, MediaRouteSelector> entry : mCallbacks.entrySet()) {
            Callback callback = entry.getKey();
            if (!route.matchesSelector(entry.getValue())) {
                continue;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (event == Event.ADDED) {
                    callback.onRouteAdded(this, route);
                } else if (event == Event.CHANGED) {
                    callback.onRouteChanged(this, route);
                } else {
                    callback.onRouteRemoved(this, route);
                }
            });
        }
    }

    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // Ignores flags and starts no discovery, unlike AndroidX, where these flags request
        // discovery or an active scan.
        mCallbacks.put(callback, selector);
    }

    public synchronized void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public synchronized List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes.values());
    }

    public synchronized void selectRoute(RouteInfo route) {
        // Only records the route; unlike AndroidX, no callback hears onRouteSelected.
        mSelectedRoute = route;
    }

    public synchronized void unselect(int reason) {
        // Ignores reason and tells no callback, unlike AndroidX, which reports the unselection
        // with that reason.
        mSelectedRoute = null;
    }

    /** The route selectRoute chose, until unselect; null when none. */
    public synchronized RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }
}
