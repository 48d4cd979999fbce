package com.b2b.tmobiling;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.b2b.tmobiling.Activities.MainActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.karumi.dexter.Dexter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.ApiUrls;
import stubserver.StubServer;

/** Base of the app's tests: starts the API stand-in on a free port and points the app at it. */
public abstract class AppTestSupport {

    protected StubServer server;

    /** The app's requests of this test whose replies have not yet been handed to the screen that sent them. */
    private static AtomicInteger unanswered = new AtomicInteger();

    /** The app's requests of this test: all that were sent, and those the stand-in has not yet answered. */
    private static AtomicInteger sent = new AtomicInteger();
    private static AtomicInteger unsent = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        ApiUrls.BASE_URL = server.baseUrl();
    }

    /**
     * Starts each test as a new process of the app: no session token from an earlier test, nothing that earlier
     * tests' screens left in the process-wide managers (those screens are never paused or dismissed: their
     * broadcast receivers stay registered, their snackbar would keep this test's ones waiting, and a permission
     * request whose screen never opened would refuse this test's ones), and a count of the requests sent through the
     * app's queue (this test's application has its own).
     */
    @Before
    public void startAsANewProcess() throws ReflectiveOperationException {
        AppController.fallbackTag = null;
        heldSnackbars.clear();
        forget(LocalBroadcastManager.class, "mInstance");
        forget(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        forget(Dexter.class, "instance");
        AtomicInteger count = new AtomicInteger();
        AtomicInteger all = new AtomicInteger();
        AtomicInteger waiting = new AtomicInteger();
        unanswered = count;
        sent = all;
        unsent = waiting;
        ((AppController) RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                count.incrementAndGet();
                all.incrementAndGet();
                waiting.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                waiting.decrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                holdQueuedSnackbar();
                count.decrementAndGet();
            }
        });
    }

    /**
     * Material's snackbar manager holds the snackbar that waits behind the shown one only weakly, so a collection
     * while it waits drops it unseen. The test holds each one queued (after a reply, or a step of waitFor).
     */
    private static final List<Object> heldSnackbars = new ArrayList<>();

    private static void holdQueuedSnackbar() {
        try {
            Class<?> type = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            Method getInstance = type.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Field next = type.getDeclaredField("nextSnackbar");
            next.setAccessible(true);
            Object record = next.get(getInstance.invoke(null));
            if (record != null) {
                Field callback = record.getClass().getDeclaredField("callback");
                callback.setAccessible(true);
                Object queued = ((WeakReference<?>) callback.get(record)).get();
                if (queued != null && !heldSnackbars.contains(queued)) {
                    heldSnackbars.add(queued);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void forget(Class<?> type, String instanceField) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField(instanceField);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the screens have the replies they wait for, so that none arrives in a later test, then stops. */
    @After
    public void stopServer() {
        try {
            waitForReplies();
        } finally {
            ((AppController) RuntimeEnvironment.getApplication()).getRequestQueue().stop();
            server.stop();
        }
    }

    /** Grants what the app asks for at sign-in and on its home screens, as a user who allowed it before. */
    protected static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
    }

    /** Starts the app from the launcher as the user does, and returns the sign-in screen it reaches. */
    protected SignInNew openSignIn() {
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Splash splash = launch(waitForStarted(main));
        return launch(waitForStarted(splash));
    }

    /**
     * Signs in from the sign-in screen on a device the stand-in already knows, and returns the screen the app
     * lands on.
     */
    protected Activity signIn(String user, String password) {
        SignInNew signIn = openSignIn();
        server.knowDevice(user, app.util.AppUtils.getOrCreateToken(signIn));
        ((EditText) signIn.findViewById(R.id.userNameInput)).setText(user);
        ((EditText) signIn.findViewById(R.id.passwordInput)).setText(password);
        signIn.findViewById(R.id.signinBtn).performClick();
        return launch(waitForStarted(signIn));
    }

    /**
     * Runs the main looper until the condition holds (Volley answers on its own threads). The app's clock runs
     * on meanwhile, as for a user who waits: animations end and messages leave after their time on screen.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitUntil(what, condition, () -> {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            holdQueuedSnackbar();
        });
    }

    /**
     * Runs the screen's tasks one by one until it sends a request (the click that sends it), waits without running
     * the screen until the stand-in has answered, then has the user leave the screen: it is paused, stopped and
     * destroyed before it is handed the reply.
     */
    protected static void leaveBeforeTheReply(Activity screen) {
        int before = sent.get();
        waitUntil("the request", () -> sent.get() > before, () -> shadowOf(Looper.getMainLooper()).runOneTask());
        waitUntil("the stand-in's answer", () -> unsent.get() == 0, () -> { });
        Instrumentation user = InstrumentationRegistry.getInstrumentation();
        user.callActivityOnPause(screen);
        user.callActivityOnStop(screen);
        user.callActivityOnDestroy(screen);
    }

    /** Checks the condition every 10 ms, taking the step between checks, until it holds or a minute has passed. */
    private static void waitUntil(String what, BooleanSupplier condition, Runnable step) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step.run();
        }
    }

    /** Waits until every request the app has sent so far is answered and its reply shown. */
    protected static void waitForReplies() {
        waitFor("the replies to the app's requests", () -> unanswered.get() == 0);
    }

    /** Waits for a showing dialog that matches (the newest, when several do), and returns it. */
    protected static Dialog waitForDialog(String what, Predicate<Dialog> matches) {
        Dialog[] found = new Dialog[1];
        waitFor(what, () -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--) {
                if (dialogs.get(i).isShowing() && matches.test(dialogs.get(i))) {
                    found[0] = dialogs.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the activity to start the next one, and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor("next activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Starts the activity the intent names, as the system would, once the screen that started it has its replies,
     * and returns it when it has loaded.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            waitForReplies();
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            waitForReplies();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fails if a dialog of that screen still shows, blocking it. */
    protected static void assertNoDialogBlocks(Activity screen) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getContext() instanceof ContextWrapper
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
                throw new AssertionError("a dialog blocks " + screen.getLocalClassName());
            }
        }
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
