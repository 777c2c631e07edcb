package com.velnolix.murottal.ayman.suwayd.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric: one real instance of each service, bound where the app binds
 * and handed every intent the app starts; media of a fixed length for the player.
 */
public final class AppHost {

    /** Length of every track, as the stand-in decoder reports it. */
    public static final int DURATION_MS = 65000;

    private static final String[] PLAYER_ACTIONS = {null, "START", "PLAY", "PAUSE", "STOP", "NEXT", "PREVIOUS"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final Map<Service, Integer> startIds = new HashMap<Service, Integer>();
    private final AtomicInteger asyncPending = new AtomicInteger();
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();

    private AppHost() {
    }

    /** Binds the bound services, runs AsyncTasks where they can be waited for, and fakes media. */
    public static AppHost install() {
        final AppHost host = new AppHost();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                host.asyncPending.incrementAndGet();
                host.asyncThreads.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            host.asyncPending.decrementAndGet();
                        }
                    }
                });
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
            }
        });
        // The cache service first: the player service binds it when created.
        host.bind(AudioCacheService.class, new String[] {null});
        String prefix = "com.example.murottal.ayman.suwayd.offline.audio.action.";
        String[] actions = new String[PLAYER_ACTIONS.length];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = PLAYER_ACTIONS[i] == null ? null : prefix + PLAYER_ACTIONS[i];
        }
        host.bind(AudioService.class, actions);
        return host;
    }

    private void bind(Class<? extends Service> type, String[] actions) {
        Service service = service(type);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** Launches the activity as the launcher does, then runs what it started. */
    public ActivityController<Audio503176> launch(Intent extrasOrNull) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio503176.class);
        if (extrasOrNull != null && extrasOrNull.getExtras() != null) {
            intent.putExtras(extrasOrNull.getExtras());
        }
        ActivityController<Audio503176> controller = Robolectric.buildActivity(Audio503176.class, intent).setup();
        runServices();
        return controller;
    }

    /** The service's one instance, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            startIds.put(service, 0);
        }
        return type.cast(service);
    }

    /** Delivers started intents and waits for the main looper and the workers until all is quiet. */
    public void runServices() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStarted();
            busy |= waitForWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("services never went quiet");
    }

    /**
     * Binding is recorded among the started intents too: for the bound services an intent with no
     * action, START (the player's bind intent) or the one just delivered again is a bind, not a start.
     */
    private boolean deliverStarted() {
        boolean delivered = false;
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            Class<? extends Service> type;
            try {
                type = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + component.getClassName(), e);
            }
            String action = intent.getAction();
            boolean bound = type == AudioService.class || type == AudioCacheService.class;
            if (intent == last || (bound && (action == null || action.endsWith(".audio.action.START")))) {
                continue;
            }
            Service service = service(type);
            int startId = startIds.get(service) + 1;
            startIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
            last = intent;
            delivered = true;
        }
        return delivered;
    }

    /** Waits until each worker looper (IntentService threads) has run what it holds, and the AsyncTasks. */
    private boolean waitForWorkers() {
        boolean busy = false;
        long deadline = System.currentTimeMillis() + 30000;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()) {
                continue;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            boolean posted = new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            if (posted) {
                await(latch, deadline);
            }
        }
        while (asyncPending.get() > 0 && System.currentTimeMillis() < deadline) {
            busy = true;
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        return busy || hasWorkOnMain();
    }

    private static boolean hasWorkOnMain() {
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void await(CountDownLatch latch, long deadline) {
        try {
            latch.await(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
