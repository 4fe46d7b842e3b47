package androidx.media;

import android.support.v4.media.MediaBrowserCompat;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a browse result (which only androidx.media can make) that keeps the titles sent. */
public class LoadedChildren extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {

    public final List<String> titles = new ArrayList<>();
    public final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

    public LoadedChildren() {
        // Result's constructor is package-private, hence this package. The argument only names the
        // result.
        super("test");
    }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
        items.addAll(result);
        result.forEach(item -> titles.add(item.getDescription().getTitle().toString()));
    }
}
