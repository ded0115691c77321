package com.telribex.expression;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.DbUtils;
import com.sun.net.httpserver.HttpServer;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.utils.Download;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.server.ExpressionServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in server, started for each test on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    protected ExpressionServer server;
    private HttpServer fixed;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, so tests do not collide.
        server = ExpressionServer.start(0);
        // The app reads this static field on every call, so changing it redirects later requests.
        ExpressionApplication.url = server.url();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Download keeps the MainActivity and preferences it first met: each test is a new process.
        for (String name : new String[] { "ma", "sp" }) {
            // The fields are static, so set(null, null) clears them. A renamed field fails here
            // with NoSuchFieldException.
            Field field = Download.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // fixed is set only in tests that called answerEveryCallWith.
        if (fixed != null) {
            fixed.stop(0);
        }
    }

    /** Points the app at a port where no server listens. */
    protected static void unreachable() throws IOException {
        // The socket closes when the block ends, so nothing listens on the port it took.
        try (ServerSocket closed = new ServerSocket(0)) {
            ExpressionApplication.url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    /**
     * Points the app at a server that answers every call with reply, or with nothing while the
     * app waits when reply is null; it lists each request as method, query and body.
     */
    protected List<String> answerEveryCallWith(String reply) throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            // A request with no query is recorded as "null". The query and body are URL-decoded so
            // asserts can match plain text.
            requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8") + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // Returning with no response leaves the connection open, and the app's call keeps
            // waiting.
            if (reply == null) {
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length must be the byte count. Chinese text takes more bytes than chars in
            // UTF-8.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixed.start();
        ExpressionApplication.url = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
        return requests;
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Up to 1500 rounds. Each round moves the looper 20 ms and sleeps 10 ms of real time so
        // background threads progress, about 15 s real time at least before failing.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so the state after the last round still counts.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Whether the request that owner keeps in its field task has been handled. */
    protected static boolean handled(Object owner) {
        try {
            // The field must be declared on the owner's own class. A field inherited from a
            // superclass is not found.
            Field task = owner.getClass().getDeclaredField("task");
            task.setAccessible(true);
            // FINISHED is set only after onPostExecute or onCancelled has run. A task that is
            // still null throws NullPointerException.
            return ((AsyncTask<?, ?, ?>) task.get(owner)).getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers a call to the server made as this app's client. */
    protected static JSONObject call(String f, String[] names, Object[] values) {
        // Builds the body exactly as the app does, so replies are checked through the app's own
        // encoding.
        GenerateParams.setParams(names, values);
        GenerateParams.setDefaultClient();
        return JSON.parseObject(HttpUtils.postMethod(ExpressionApplication.url, new String[] { "f", "body" },
                new String[] { f, GenerateParams.create() }));
    }

    protected static List<DownloadDB> downloads() {
        try {
            // Opens the same "download" database the app writes, so it sees the app's rows.
            return DbUtils.create(RuntimeEnvironment.getApplication(), "download").findAll(Selector.from(DownloadDB.class));
        } catch (DbException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows a fragment in a plain activity, as a screen that hosts it would. */
    protected static <T extends Fragment> T host(T fragment) {
        // setup() runs create, start and resume, so the fragment is attached to a live activity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // commit is asynchronous. Waiting lets the main looper apply it.
        waitFor(() -> fragment.getView() != null);
        return fragment;
    }

    /** The dialog fragment shown under tag, once it has its view. */
    protected static Fragment dialog(FragmentActivity activity, String tag) {
        // The tag lookup stays null until the show transaction has run.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent();
        // extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(type, intent);
    }

    protected static Intent nextStarted(Activity activity) {
        // Takes the intent off the queue. A second call returns the next one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toast() {
        // String.valueOf turns a missing toast into "null", so callers can use equals safely.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static void tapItem(AdapterView<?> grid, int position) {
        // The item view is freshly built, not the one on screen. The id passed equals the
        // position, as the adapters' getItemId returns.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** A user's pull up at the end of the list: scroll to the bottom, drag up, let go. */
    protected static void pullUp(PullToRefreshBase<?> ptr) {
        // Scrolling far past the end leaves the list at its bottom, so the drag counts as a pull
        // up.
        ptr.getRefreshableView().scrollBy(0, 100000);
        // The drag starts 10 px above the bottom and moves up.
        pull(ptr, ptr.getHeight() - 10, -1);
    }

    /** A user's pull down at the top of the list. */
    protected static void pullDown(PullToRefreshBase<?> ptr) {
        ptr.getRefreshableView().scrollTo(0, 0);
        pull(ptr, 10, 1);
    }

    private static void pull(PullToRefreshBase<?> ptr, float y, int direction) {
        float x = ptr.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Offsets of 40, 100 and 400 px. For example, from y=490 the points are 450, 390 and 90.
        float[] ys = { y, y + direction * 40, y + direction * 100, y + direction * 400 };
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share one down time and are spaced 20 ms apart, so they form a single
            // gesture.
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, ys[i], 0));
        }
        // Lifted at the last point, which ends the drag.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ys[3], 0));
    }
}
