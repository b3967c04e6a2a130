/*
 * Runs every test inherited from PlaylistManagerTestBase against
 * Audioplayer_1621607151_45aa928102_PlaylistManager. The constructor passes its class and action
 * prefix, and the hooks map onto that class's static members: the current playlist, the
 * load-intent factory, the status reader and three in-progress checks.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager51Test extends PlaylistManagerTestBase {
    public PlaylistManager51Test() {
        super(Audioplayer_1621607151_45aa928102_PlaylistManager.class,
                Audioplayer_1621607151_45aa928102_PlaylistManager.getActionPrefix());
    }

    @Override Playlist current() { return Audioplayer_1621607151_45aa928102_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrent(Playlist p) { Audioplayer_1621607151_45aa928102_PlaylistManager.setCurrentPlaylist(p); }

    @Override Intent loadIntent(String filename) {
        return Audioplayer_1621607151_45aa928102_PlaylistManager.createLoadIntent(app, filename);
    }

    /**
     * This manager reads its status through readStatus. The 47 manager names the same reader
     * getStatus.
     */
    @Override PlaylistStatus status() { return Audioplayer_1621607151_45aa928102_PlaylistManager.readStatus(app); }

    /**
     * The order is loading, saving, expanding, matching the indexes the base tests read.
     */
    @Override boolean[] loadingSavingExpanding() {
        return new boolean[] {Audioplayer_1621607151_45aa928102_PlaylistManager.isLoadingOrExpanding(app),
                Audioplayer_1621607151_45aa928102_PlaylistManager.isSavingOrExpanding(app),
                Audioplayer_1621607151_45aa928102_PlaylistManager.isExpanding(app)};
    }
}
