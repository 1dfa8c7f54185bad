package com.ralvivex.englishvocab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.config.TextReplacerHolder;
import app.lesson.DatabaseHelper;
import app.lesson.LessonAudioProvider;
import app.vocab.BillingProduct;
import app.vocab.ScoreCell;

import com.android.vending.billing.StoreBillingService;
import com.ralvivex.englishvocab.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, which a device and its store play for the app: the store's billing service
 * bound to the billing stand-in, and media files that the player can decode. start() also clears
 * the app's static state, which outlives one Robolectric application.
 */
public final class Host {
    public static void start() {
        // These statics survive from one test to the next, so each one is reset before the app
        // starts.
        DatabaseHelper.instance = null;
        ScoreCell.grid = null;
        BillingProduct.products = null;
        LessonAudioProvider.instance = new LessonAudioProvider();
        StoreBillingService.ownedSkus.clear();
        TextReplacerHolder.instance.sourceText = null;
        TextReplacerHolder.instance.replacementText = null;
        // Robolectric answers bindService only for an intent equal to this one, so the action and
        // package must match what the app binds with.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        IBinder binder = Robolectric.setupService(StoreBillingService.class).onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", StoreBillingService.class.getName()), binder);
        // Every media source reports 3000 ms and prepares with no delay. LessonTest relies on the
        // 3000, for example half the bar seeking to 1500.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** MainActivity with English chosen and the tutorial seen, so it shows the main menu. */
    public static MainActivity mainMenu() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("force_language", "en").putBoolean("tutorial_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup returns before billing finishes on its background thread. Waiting here keeps the
        // ad visibility settled for callers.
        idleUntil(() -> BillingProduct.products != null);
        return main;
    }

    /** Clicks the view and starts the activity that the click asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, View view) {
        view.performClick();
        // Runs work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // null when the click started nothing, which fails the test at the next line.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // Unchecked: the caller's T must be the class that was started.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A server on this machine that answers every GET with a body made from its path, and the
     * app's download URLs pointed at it through the TextReplacer setting.
     */
    public static HttpServer serveDownloads(AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("audio of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        TextReplacerHolder.instance.sourceText = "https://";
        TextReplacerHolder.instance.replacementText = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    /** Runs the main looper until the condition holds, while background tasks finish; 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(10, condition);
    }

    /** The same, for at most the given seconds. */
    public static void idleUntil(int seconds, BooleanSupplier condition) {
        // A long multiply: 10 s is 10_000_000_000 ns, which overflows an int.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        // do-while checks the condition at least once, even for 0 seconds.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause lets background threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.nanoTime() < end);
        throw new AssertionError("condition not met in time");
    }
}
