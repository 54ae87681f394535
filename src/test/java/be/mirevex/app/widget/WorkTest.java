/*
 * Checks the background refresh and checking off a row. The refresh redraws from the server or
 * falls back to the older cache, stops once the last widget is removed, and a checked row leaves
 * at once and reaches the server when back online. It also checks where the workers' retry limits
 * lie. The stub server starts before each test and stops after it, and the helper after advances
 * the main looper's clock so that delayed work runs.
 */
package be.mirevex.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.work.Data;
import androidx.work.Worker.Result;
import androidx.work.WorkerParameters;

import be.mirevex.app.Home;
import be.mirevex.app.R;

import household.HouseholdServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Job 4, the background refresh, and job 5, checking off from a row. */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    /**
     * Every test starts with the sample household served.
     */
    @Before
    public void startServer() throws Exception {
        Home.serve("stubs/household/sample.json");
    }

    @After
    public void stopServer() {
        HouseholdServer.stop();
    }

    /** Lets the main looper's clock run until the condition holds. */
    private static void after(java.util.function.BooleanSupplier done) {
        Home.until(() -> {
            // Each poll moves the looper's clock on by 30 seconds, so scheduled refreshes and
            // retries fall due without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return done.getAsBoolean();
        });
    }

    @Test
    public void theWorkerDrawsTheServersDataOrTheStaleCacheAndA401Unlinks() throws Exception {
        Home.link();
        int shopping = Home.place(ShoppingWidget.class);
        Home.until(() -> Home.show(shopping).contains("Lait"));

        // With the server down, the widget keeps the cached rows, adds the time of its last
        // update, and stays linked.
        HouseholdServer.stop();
        after(() -> Home.show(shopping).contains("Mis à jour à "));
        assertTrue(Home.show(shopping).contains("Lait"));
        assertTrue(WidgetApi.isLinked(Home.app()));

        // After the server restarts, the refresh ends with the link removed and the cache cleared,
        // and the widget shows the link prompt again.
        Home.serve("stubs/household/sample.json");
        after(() -> Home.show(shopping).contains("Reliez ce widget"));
        assertFalse(WidgetApi.isLinked(Home.app()));
        assertNull(WidgetApi.cached(Home.app()));
    }

    @Test
    public void removingTheLastWidgetCancelsTheRefresh() {
        int shopping = Home.place(ShoppingWidget.class);
        int today = Home.place(TodayWidget.class);
        Home.remove(shopping);
        // With one widget still placed, a refresh is still scheduled at least 30 minutes ahead.
        Home.until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMinutes() >= 30);
        // Removing the last widget cancels it, so no task remains scheduled.
        Home.remove(today);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aCheckedRowGoesAtOnceAndIsCheckedOnTheServerWhenOnline() throws Exception {
        ShadowConnectivityManager network = shadowOf(
                Home.app().getSystemService(ConnectivityManager.class));
        NetworkInfo online = Home.app().getSystemService(ConnectivityManager.class)
                .getActiveNetworkInfo();
        // Hors ligne avant la pose : aucun rafraîchissement ne court ; la liaison dessine le foyer.
        network.setActiveNetworkInfo(null);
        int shopping = Home.place(ShoppingWidget.class);
        Home.link();
        Home.until(() -> Home.show(shopping).contains("Lait"));

        ((View) Home.find(Home.full(shopping), "Lait").getParent())
                .findViewById(R.id.row_check).performClick();
        // The check starts an activity, launched here by hand. The row leaves at once while
        // offline, and the count goes from 3 to 2.
        Home.launch(shadowOf(Home.app()).getNextStartedActivity());
        assertTrue(Home.show(shopping).startsWith("Courses de la semaine\n2\n"));
        assertFalse(Home.show(shopping).contains("Lait"));

        long before = WidgetApi.cachedAt(Home.app());
        // Five minutes offline bring no refresh, so the snapshot's time stays the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(before, WidgetApi.cachedAt(Home.app()));
        network.setActiveNetworkInfo(online);
        // Once back online, a refresh stores a new snapshot, and Lait stays gone because the
        // server has it checked.
        after(() -> WidgetApi.cachedAt(Home.app()) != before
                && !Home.show(shopping).contains("Lait"));
    }

    @Test
    public void workersStopRetryingAtTheirLimits() throws Exception {
        Data lait = new Data.Builder().putString(WidgetActionActivity.KIND, "shopping")
                .putString(WidgetActionActivity.ID, "1").build();
        // Without a link the check worker fails outright, and it also fails with an empty input
        // once linked.
        assertEquals(Result.failure(), check(lait, 0));
        Home.link();
        Home.place(ShoppingWidget.class);
        assertEquals(Result.failure(), check(new Data.Builder().build(), 0));

        HouseholdServer.stop();
        // With the server down, the check worker retries up to attempt 7 and gives up at 8. The
        // refresh worker retries up to attempt 4 and gives up at 5.
        assertEquals(Result.retry(), check(lait, 7));
        assertEquals(Result.failure(), check(lait, 8));
        assertEquals(Result.retry(), new WidgetWorker(Home.app(), params(lait, 4)).doWork());
        assertEquals(Result.failure(), new WidgetWorker(Home.app(), params(lait, 5)).doWork());
    }

    private static Result check(Data input, int attempt) {
        return new WidgetCheckWorker(Home.app(), params(input, attempt)).doWork();
    }

    /**
     * Builds worker parameters with this input and this run attempt count.
     */
    private static WorkerParameters params(Data input, int attempt) {
        return new WorkerParameters(input, attempt);
    }
}
