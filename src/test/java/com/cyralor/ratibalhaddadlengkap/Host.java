/*
 * Stands in for the Android host in Robolectric tests: records local broadcasts into plain lists,
 * runs services that the code under test started, and pumps the main looper until a condition
 * holds. Tests combine record with pumpUntil and arrived, then read results back with find; the
 * lists are filled only while the looper runs.
 */
package com.cyralor.ratibalhaddadlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Plays the host for the tests: starts the services the code asks for and delivers broadcasts. */
final class Host
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Records the local broadcasts of these actions. */
    static List<Intent> record(String... actions)
    {
        // Filled on the main looper as each local broadcast is delivered; the receiver stays
        // registered after the test ends.
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Runs each service the code started, as the host would, then the main looper, until done. */
    static void pumpUntil(Callable<Boolean> done) throws Exception
    {
        // Polls every 20 ms for up to 10 s, then fails the test with AssertionError.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Drains the queue of started services; each is built from its class name and receives
            // its intent with startId 1, and services started by those are picked up in the same
            // loop.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
        }
        throw new AssertionError("timed out");
    }

    /**
     * A condition for pumpUntil that holds once any recorded intent has the action.
     */
    static Callable<Boolean> arrived(final List<Intent> got, final String action)
    {
        return new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return find(got, action) != null;
            }
        };
    }

    /**
     * Returns the first recorded intent with the action, or null if none has arrived.
     */
    static Intent find(List<Intent> got, String action)
    {
        for (Intent intent : got) if (action.equals(intent.getAction())) return intent;
        return null;
    }
}
