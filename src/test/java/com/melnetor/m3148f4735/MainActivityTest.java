/*
 * Checks that MainActivity inflates its drawer, play button, six-item navigation menu and two tabs
 * even when no station config arrives, and that the Song History launch action opens the second
 * tab.
 */
package com.melnetor.m3148f4735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppHost {

    @Test
    public void launcherInflatesScreen() {
        station.stop(); // the config, with its colours, does not come in
        // launch only builds and sets up the activity. It neither starts PlayerService nor waits
        // for a screen, so nothing depends on the stopped station.
        MainActivity activity = launch(Intent.ACTION_MAIN);
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.fab));
        assertEquals(6, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
        TabHost host = (TabHost) activity.findViewById(R.id.tabHost);
        // Tab titles are read from each tab indicator's standard title view.
        assertEquals("NOW PLAYING", ((TextView) host.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).getText());
        assertEquals("SONG HISTORY", ((TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText());

        // the notification's Song History action opens on that tab before the colours are in
        assertEquals(1, ((TabHost) launch(PlayerService.INTENT_HISTORY).findViewById(R.id.tabHost)).getCurrentTab());
    }
}
