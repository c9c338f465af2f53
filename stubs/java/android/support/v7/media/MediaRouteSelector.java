// Stand-in for mediarouter-v7 (not served by any registry here): which control categories a route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new Builder().build();

    final List<String> mCategories;

    private MediaRouteSelector(List<String> categories) {
        mCategories = categories;
    }

    public static final class Builder {
        private final List<String> mCategories = new ArrayList<>();

        /**
         * A null category is stored here, while the library throws IllegalArgumentException.
         */
        public Builder addControlCategory(String category) {
            if (!mCategories.contains(category)) {
                mCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mCategories));
        }
    }
}
