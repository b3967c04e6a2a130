/*
 * Drains the test application's queue of started-service intents, builds each service through a
 * Robolectric controller and returns the instances in the order they were started. Broadcasts.idle
 * runs before the first poll and after each service. Services a running service starts join the
 * same queue, so the loop picks them up too.
 */
package com.valnetia.taksemanisgula.pecellele;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Does the host's part: runs the services the app started, as Android would, until none is left. */
final class Host {
    private Host() {
    }

    @SuppressWarnings("unchecked")
    static List<Service> runStartedServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        Broadcasts.idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                // The intent must name an explicit component, since getComponent() is
                // dereferenced. An unknown class becomes an IllegalStateException so the test
                // fails at once.
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // An IntentService gets its full lifecycle of create, handle one intent and destroy.
            // Any other service is created and sent one start command with flags 0 and start id 1,
            // and it is left running.
            if (IntentService.class.isAssignableFrom(type)) {
                started.add(Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy().get());
            } else {
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            }
            Broadcasts.idle();
        }
        return started;
    }
}
