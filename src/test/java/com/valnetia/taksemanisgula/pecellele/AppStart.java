package com.valnetia.taksemanisgula.pecellele;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host (README: {@code mvn -B test -Dtest=AppStart}): launches
 * the player screen, runs the services it starts, prints what the screen shows and saves it as
 * target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** Launches the screen as Android would and runs what it starts until the screen settles. */
    static Audioplayer_1621607151_45aa928102 launch() {
        // A device has the playlist's media; Robolectric's MediaPlayer is told of it.
        for (String location : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        Audioplayer_1621607151_45aa928102 activity = Robolectric.buildActivity(Audioplayer_1621607151_45aa928102.class).setup().get();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Title: " + activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.now_playing)).getText());
        RecyclerView tracks = activity.findViewById(R.id.track_list);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View track = tracks.getChildAt(i);
            System.out.println("Track: " + ((TextView) track.findViewById(R.id.track_title)).getText()
                    + " - " + ((TextView) track.findViewById(R.id.track_description)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
