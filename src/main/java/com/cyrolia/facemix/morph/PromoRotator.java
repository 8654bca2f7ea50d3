/*
 * Shows one promoted app link at a time as an icon in a container, moves to another every 45
 * seconds through a Handler, and opens the current link on click. Links whose package, taken from
 * the text after "id=", is already installed are skipped, and the list is shuffled in place at
 * construction and again whenever the search runs off its end. currentIndex ties the pieces
 * together: showCurrent advances it, the click listener reads it, and -1 means nothing is shown.
 * start schedules the repeating rotation and keeps it to one pending chain.
 */
package com.cyrolia.facemix.morph;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrolia.facemix.R;
import com.cyrolia.facemix.base.baseB.ImageLoader;
import com.cyrolia.facemix.base.promo.PromoTracker;
import com.cyrolia.facemix.base.baseC.AppLink;
import com.cyrolia.facemix.base.util.AppUtils;

import java.io.File;
import java.util.List;

@SuppressLint("WrongConstant")
public class PromoRotator {
    static final int ROTATE_INTERVAL_MS = 45 * 1000;
    /**
     * Passed to the tracker as the channel of every click.
     */
    static final String CHANNEL = "sampleapp";

    List<AppLink> items = null;
    Handler handler = null;
    Context context = null;
    Activity activity = null;
    ImageLoader imageLoader = null;
    LayoutInflater inflater = null;
    int currentIndex = -1;
    LinearLayout container = null;
    PromoTracker tracker = null;

    public PromoRotator(List<AppLink> aItems, Handler handler, Context context, Activity activity, LinearLayout aContainer, PromoTracker aTracker) {
        this.items = aItems;
        this.handler = handler;
        this.context = context;;
        this.activity = activity;
        this.tracker = aTracker;
        this.container = aContainer;
        // Clicks do nothing until an item has been shown; the tracker is optional and the link
        // opens either way.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex >= 0 && items != null) {
                    AppLink item = items.get(currentIndex);
                    if (tracker != null) {
                        tracker.trackClick(CHANNEL, item.subtitle, item.link);
                    }

                    openUrl(item.link);
                }
            }
        });

        // Image loader
        imageLoader = new ImageLoader(context);
        imageLoader.targetSize = 96;
        imageLoader.setDisplayStyle(1, -1, 1.0f);


        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (items !=null) {
            // Shuffles the caller's list in place, so it must be mutable.
            java.util.Collections.shuffle(items);
        }
    }

    /**
     * Needs non-null items whenever container is set. currentIndex advances even when nothing is
     * valid, leaving -1; lastRotateTime moves only when an icon is shown.
     */
    public void showCurrent() {
        if (container != null) {
            currentIndex = nextIndex();
            if (currentIndex >= 0) {
                ImageView ivIcon = container.findViewById(R.id.process_iv_tcb);
                AppLink item = items.get(currentIndex);
                File imageFile = imageLoader.getFile(item.title);
                if (imageFile != null && imageFile.exists()) {
                    // Icon files last modified more than 7*24*3600 = 604800 seconds ago are
                    // deleted before display is called for that title.
                    if (((System.currentTimeMillis() - imageFile.lastModified()) / 1000) > 7*24*3600) {  // cache flush
                        imageFile.delete();
                    }
                }
                imageLoader.display(item.title, ivIcon);
                lastRotateTime = System.currentTimeMillis();
            }
        }
    }

    // first item from start whose linked package is not installed yet
    private int findValidIndex(int start) {
        for (int i=start; i<items.size(); i++) {
            AppLink item = items.get(i);
            String link = item.link;

            // Links without "id=" are never chosen; the package name is everything after the first
            // "id=" up to the end of the link.
            int pos = link.indexOf("id=");
            if (pos >= 0) {
                String packageName = link.substring(pos + 3);
                if (!AppUtils.isPackageInstalled(activity, packageName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Searches after the current item first; if nothing is left it reshuffles and searches from 0,
     * so with 5 items and currentIndex 4 the list is reshuffled and the same item may come right
     * back. Returns -1 if every package is installed or no link has "id=".
     */
    private int nextIndex() {
        int nextIndex = findValidIndex(currentIndex + 1);
        if (nextIndex >= 0) {
            return nextIndex;
        }

        java.util.Collections.shuffle(items);
        return findValidIndex(0);
    }

    /**
     * Starts an ACTION_VIEW intent from the stored context.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    private long lastRotateTime = 0;
    private Runnable rotation = null;
    public void start() {
        if (handler != null) {
            // Reposts itself every 45 s. Each call to start replaces the chain an earlier call began.
            final Runnable r = new Runnable() {
                public void run() {
                    showCurrent();
                    handler.postDelayed(this, ROTATE_INTERVAL_MS);
                }
            };

            // lastRotateTime is 0 before the first show, so the first start shows an icon at once
            // and then waits the full 45 s.
            long curTime = System.currentTimeMillis();
            long diffTime = curTime - lastRotateTime;
            if (diffTime >= ROTATE_INTERVAL_MS) {
                showCurrent();
            }

            // Waits out the rest of the interval, held to 5–45 s: shown 30 s ago gives 15 s, 43 s
            // ago gives 2 s, raised to 5 s, and a negative difference after a clock change is cut
            // back to 45 s.
            int interval = (diffTime < ROTATE_INTERVAL_MS) ? (int)(ROTATE_INTERVAL_MS - diffTime) : ROTATE_INTERVAL_MS;
            if (interval < 5000) {
                interval = 5000;
            }
            if (interval > ROTATE_INTERVAL_MS) {
                interval = ROTATE_INTERVAL_MS;
            }

            handler.removeCallbacks(rotation);
            rotation = r;
            handler.postDelayed(r, interval);
        }
    }
}
