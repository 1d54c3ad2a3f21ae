package com.veldenix.app;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.veldenix.app.services.SynchronizedService;
import com.veldenix.app.util.Functions;
import com.veldenix.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that need the server stand-in: starts it on a free port and points the app at it. */
public abstract class Host {

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("veldenix.server", "http://localhost:" + server.port());
        context = RuntimeEnvironment.getApplication();
        // The host starts the app's content providers; Firebase initialises itself in one.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.veldenix.app.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        // The app's sync threads share one lock; the next test starts when they are done.
        await(() -> !SynchronizedService.mutex.isLocked());
        server.stop();
    }

    /** Makes a user on the stand-in and stores its token, as log-in would. */
    protected String logIn(String email) {
        String token = server.store.CreateUser(email, "secret", "Ann " + email);
        Functions.setUsername(context, email);
        Functions.setAuthCode(context, token);
        return token;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
