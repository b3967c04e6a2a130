/*
 * Runs every test inherited from PlaylistManagerTestBase against
 * Audioplayer_1621607147_bf487324eb_PlaylistManager. The constructor passes its class and action
 * prefix, and the hooks map onto that class's static members: the current playlist, the
 * load-intent factory, the status reader and three in-progress checks.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager47Test extends PlaylistManagerTestBase {
    public PlaylistManager47Test() {
        super(Audioplayer_1621607147_bf487324eb_PlaylistManager.class,
                Audioplayer_1621607147_bf487324eb_PlaylistManager.getActionPrefix());
    }

    @Override Playlist current() { return Audioplayer_1621607147_bf487324eb_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrent(Playlist p) { Audioplayer_1621607147_bf487324eb_PlaylistManager.setCurrentPlaylist(p); }

    @Override Intent loadIntent(String filename) {
        return Audioplayer_1621607147_bf487324eb_PlaylistManager.createLoadIntent(app, filename);
    }

    /**
     * This manager reads its status through getStatus. The 51 manager names the same reader
     * readStatus.
     */
    @Override PlaylistStatus status() { return Audioplayer_1621607147_bf487324eb_PlaylistManager.getStatus(app); }

    /**
     * The order is loading, saving, expanding, matching the indexes the base tests read.
     */
    @Override boolean[] loadingSavingExpanding() {
        return new boolean[] {Audioplayer_1621607147_bf487324eb_PlaylistManager.isLoadingOrExpanding(app),
                Audioplayer_1621607147_bf487324eb_PlaylistManager.isSavingOrExpanding(app),
                Audioplayer_1621607147_bf487324eb_PlaylistManager.isExpanding(app)};
    }
}
