// Stand-in for mediarouter-v7 (not served by any registry here): one router per application with two routes, the
// default local route (live audio) and one remote-playback route standing in for a cast device on the network.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    private static MediaRouter sRouter;

    private final Context mApplication;
    private final RouteInfo mDefaultRoute = new RouteInfo("Phone", MediaControlIntent.CATEGORY_LIVE_AUDIO);
    /**
     * The routes are fixed: this stub never discovers or removes a route, so onRouteRemoved is
     * never called, whereas the real router fills its list from route providers.
     */
    private final List<RouteInfo> mRoutes = Arrays.asList(mDefaultRoute,
            new RouteInfo("Living Room TV", MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
    private RouteInfo mSelectedRoute = mDefaultRoute;

    private MediaRouter(Context application) {
        mApplication = application;
    }

    public static MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sRouter == null || sRouter.mApplication != application) {
            sRouter = new MediaRouter(application);
        }
        return sRouter;
    }

    public List<RouteInfo> getRoutes() {
        return mRoutes;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * Unlike the real router, the route that was selected before gets no unselected callback; only
     * callbacks whose selector matches the new route hear of the change.
     */
    public void selectRoute(RouteInfo route) {
        if (route == mSelectedRoute) {
            return;
        }
        mSelectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(mCallbacks.entrySet())) {
            if (route.matchesSelector(entry.getValue())) {
                entry.getKey().onRouteSelected(this, route);
            }
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String mName;
        private final String mCategory;
        /** The cast device behind a remote-playback route; null for the local route. */
        final RemotePlaybackClient.Device mDevice;

        RouteInfo(String name, String category) {
            mName = name;
            mCategory = category;
            mDevice = category.equals(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) ? new RemotePlaybackClient.Device() : null;
        }

        public String getName() {
            return mName;
        }

        public boolean supportsControlCategory(String category) {
            return mCategory.equals(category);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.mCategories.contains(mCategory);
        }
    }
}
