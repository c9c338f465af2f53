// Stand-in for mediarouter-v7 (not served by any registry here): the cast menu action; its button opens a route
// chooser listing the routes that match the selector, and the route tapped there is selected.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteActionProvider extends ActionProvider {
    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;

    public MediaRouteActionProvider(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    /**
     * A null selector is accepted here, unlike the library, which throws IllegalArgumentException.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public View onCreateActionView() {
        // Returns a plain ImageButton that opens a simple list dialog, where the library returns a
        // MediaRouteButton with its own chooser.
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_share);
        button.setContentDescription("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteChooser();
            }
        });
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        showRouteChooser();
        return true;
    }

    private void showRouteChooser() {
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (route.matchesSelector(mSelector)) {
                routes.add(route);
                names.add(route.getName());
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Play on")
                .setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRouter.selectRoute(routes.get(which));
                    }
                })
                .show();
    }
}
