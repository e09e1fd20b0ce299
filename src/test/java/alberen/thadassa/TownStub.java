package alberen.thadassa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import town.TownServer;

/**
 * Starts the town stand-in of stubs/ once per test run and points every http(s) host that the
 * app names at it, by a URL handler of the test run; the URLs in the code stay as written.
 */
public final class TownStub {
    private static final String PORT = "town.stub.port";
    private static final String DATA = "town.stub.data";
    /** The URL of the newest request, as the app wrote it. */
    public static volatile URL last;

    /** Starts the stand-in (once) and returns its data folder. */
    public static synchronized Path start() throws IOException {
        if (System.getProperty(DATA) == null) {
            Path data = Files.createTempDirectory("town");
            TownServer server = new TownServer(0, Paths.get("stubs/events.tsv"), data);
            // made before the factory is set, so it keeps the JVM's own http handler
            final URL loopback = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    last = u;
                    return new URL(loopback, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile()).openConnection();
                }
            });
            System.setProperty(DATA, server.port() + ":" + data.toAbsolutePath());
        }
        up(true);
        String data = System.getProperty(DATA);
        return Paths.get(data.substring(data.indexOf(':') + 1));
    }

    /** Takes the stand-in off the hosts (false: connections are refused) or puts it back. */
    public static void up(boolean up) {
        String data = System.getProperty(DATA);
        System.setProperty(PORT, up ? data.substring(0, data.indexOf(':')) : "1");
    }

    /** Runs the main looper until the background work of a screen is done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
