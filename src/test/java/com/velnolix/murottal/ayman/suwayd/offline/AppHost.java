/*
 * Test harness that drives the app's services by hand under Robolectric. install sends AsyncTasks
 * to real threads it can count, fixes media durations and registers the binders of the two bound
 * services. launch starts the activity, and runServices then loops until the main looper, the
 * worker loopers and the AsyncTasks are idle and no started intent is waiting. Each service is
 * created once and reused, and started intents arrive with start ids that rise per service, so
 * tests see the same instances the app talks to. install has to come before launch, so the binders
 * are registered when the activity binds.
 */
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
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The host's part under Robolectric: one real instance of each service, bound where the app binds
 * and handed every intent the app starts; media of a fixed length for the player.
 */
public final class AppHost {

    /** Length of every track, as the stand-in decoder reports it. */
    public static final int DURATION_MS = 65000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by bind lookups and started intents.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Last start id given to each service; it starts at 0, so the first onStartCommand gets 1.
     */
    private final Map<Service, Integer> startIds = new HashMap<Service, Integer>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition asyncDone = lock.newCondition();
    /**
     * AsyncTasks handed to the executor and not yet finished. It is guarded by lock, and asyncDone
     * is signalled each time one ends.
     */
    private int asyncPending;
    /**
     * A cached pool starts a thread when none is free, so a task never queues behind one that is
     * waiting.
     */
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();

    private AppHost() {
    }

    /** Binds the bound services, runs AsyncTasks where they can be waited for, and fakes media. */
    public static AppHost install() {
        final AppHost host = new AppHost();
        // Background work runs on real threads and is counted. The count rises before the task is
        // queued, so waitForWorkers never sees zero while a task is on its way.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                host.lock.lock();
                host.asyncPending++;
                host.lock.unlock();
                host.asyncThreads.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // In finally, so a task that throws is still counted as done;
                            // otherwise waitForWorkers would sit out its timeout.
                            host.asyncFinished();
                        }
                    }
                });
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports DURATION_MS with zero preparation delay.
                return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
            }
        });
        // The cache service first: the player service binds it when created.
        host.bind(AudioCacheService.class, (String) null);
        String a = "com.example.murottal.ayman.suwayd.offline.audio.action.";
        // One registration per action, because bind intents are matched as whole intents, action
        // included.
        host.bind(AudioService.class, null, a + "START", a + "PLAY", a + "PAUSE", a + "STOP", a + "NEXT", a + "PREVIOUS");
        return host;
    }

    /** Hands the service's binder to the app's bindService calls naming it with these actions. */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs once per action on the single instance, and the shadow returns that
            // binder to any bindService call with a matching intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** Launches the activity as the launcher does, then runs what it started. */
    public ActivityController<Audio503176> launch(Intent extrasOrNull) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio503176.class);
        // Only the extras are copied, so the launch stays MAIN/LAUNCHER whatever action the given
        // intent has.
        if (extrasOrNull != null && extrasOrNull.getExtras() != null) {
            intent.putExtras(extrasOrNull.getExtras());
        }
        // setup takes the activity through create, start and resume before any service work is
        // run.
        ActivityController<Audio503176> controller = Robolectric.buildActivity(Audio503176.class, intent).setup();
        runServices();
        return controller;
    }

    /** The service's one instance, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate. The instance is kept, so later binds and starts reach it.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            startIds.put(service, 0);
        }
        return type.cast(service);
    }

    /** Delivers started intents and waits for the main looper and the workers until all is quiet. */
    public void runServices() {
        // The 500-round cap turns services that keep starting more work into a failure instead of
        // a hung test.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStarted();
            busy |= waitForWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            // Quiet means nothing was delivered, no worker or AsyncTask had work, the main looper
            // is idle and no start is queued.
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
        // getNextStartedService removes the intent it returns, so each recorded start is handled
        // here once.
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
            // The last check is by identity: the same Intent object recorded twice in a row is
            // delivered once.
            if (intent == last || (bound && (action == null || action.endsWith(".audio.action.START")))) {
                continue;
            }
            Service service = service(type);
            int startId = startIds.get(service) + 1;
            startIds.put(service, startId);
            // Flags 0 marks the delivery as neither a redelivery nor a retry.
            service.onStartCommand(intent, 0, startId);
            last = intent;
            delivered = true;
        }
        return delivered;
    }

    /**
     * Waits, in real time, until each worker looper (IntentService threads) has run what it holds
     * and no AsyncTask is left; true when work may have been handed to the main looper.
     */
    private boolean waitForWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            final CountDownLatch latch = new CountDownLatch(1);
            // A message posted to the back of a looper's queue runs only after everything already
            // queued, so its latch counting down shows the looper has caught up. post returns
            // false for a looper that has quit, and that looper is skipped.
            if (looper != Looper.getMainLooper() && new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            })) {
                await(latch);
            }
        }
        boolean busy = false;
        lock.lock();
        try {
            // Each wait ends when a task finishes or after 30 seconds. A timeout stops the waiting
            // but still reports busy.
            while (asyncPending > 0) {
                busy = true;
                if (!asyncDone.await(30, TimeUnit.SECONDS)) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
        // Workers and tasks may have posted to the main looper, so a main looper with pending work
        // also counts as busy and prompts another round.
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void await(CountDownLatch latch) {
        try {
            // The timeout result is ignored, so a stuck worker costs at most 30 seconds per looper
            // per round.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void asyncFinished() {
        lock.lock();
        try {
            asyncPending--;
            // signalAll wakes the waiter in waitForWorkers so it can recheck the count.
            asyncDone.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
