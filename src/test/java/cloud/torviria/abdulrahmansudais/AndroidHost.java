/*
 * Stands in for the Android runtime in Robolectric tests, where nothing runs a started service or
 * pumps the main looper on its own. A test records broadcasts into a list and triggers work. It
 * hands each recorded service start to a fresh service instance, then polls with the main looper
 * idled on every try, so results posted back from worker threads arrive. All helpers act on the
 * one test application, so queued starts and registered receivers are shared by everything in a
 * test.
 */
package cloud.torviria.abdulrahmansudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part in the tests: delivers recorded service starts and waits for work that
 * runs on other threads.
 */
final class AndroidHost {

    /**
     * Holds only static helpers.
     */
    private AndroidHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    static void await(BooleanSupplier condition) {
        // 2000 tries with a 5 ms sleep between them make up the ten second limit.
        for (int i = 0; i < 2000; i++) {
            // Runs every task queued on the main looper, which is how local broadcasts and posted
            // callbacks get delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Reached only after all 2000 tries found the condition false.
        fail("condition not reached");
    }

    /**
     * Hands the next recorded service start to a new service of the given type, as Android would.
     */
    static <T extends Service> ServiceController<T> handOn(Class<T> type) {
        // Takes a start recorded by the shadow application off its queue; with none recorded this
        // is null and the next line fails.
        final Intent intent = shadowOf(app()).getNextStartedService();
        // Fails when the recorded start targets a different service class than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 on a new instance,
        // using the recorded intent.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The broadcasts these tests listen for carry the default category, and an intent with a
        // category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so the list grows only while await or an explicit idle
                // pumps it.
                received.add(intent);
            }
        }, filter);
        // The list stays live after return; callers clear it so that later waits ignore earlier
        // broadcasts.
        return received;
    }
}
