/*
 * Runs ConnectionSession against a local server on loopback at a fixed port. Each test starts the
 * server and stops it in a finally block, so a failed assertion does not leave the port bound for
 * the next test. One test checks the connection probe with and without a running server. The other
 * queues commands the way the app does and waits for the reply to reach the controller and the
 * record store.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The app's ConnectionSession against the server stand-in on loopback. */
public class ConnectionSessionTest {

    @Before
    public void emptyPhone() {
        // Empties the record stores, so an account saved by an earlier test cannot satisfy the
        // hasId wait below.
        TestDevice.clearStores();
    }

    static ConnectionSession session(SmsController controller) {
        // Builds a session with a single endpoint. The controller may be null when only
        // checkConnection is used.
        return new ConnectionSession(controller, new Endpoint[] { new Endpoint("socket://127.0.0.1", QuaseFreeServer.PORT) });
    }

    @Test
    public void echoAnswersWhileTheServerRunsAndFailsFastWithout() throws Exception {
        QuaseFreeServer server = new QuaseFreeServer(QuaseFreeServer.PORT);
        server.start();
        try {
            assertTrue(session(null).checkConnection());
        } finally {
            server.stop();
        }
        // With the server stopped, the probe must throw ErrorMessageException within 5 seconds
        // rather than hang on connect or read.
        long start = System.currentTimeMillis();
        try {
            session(null).checkConnection(); // SmsController.testConnection turns this into false
            fail();
        } catch (ErrorMessageException expected) {
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    /** A registration queued as the app queues it gets the server's RegistryRecord into processResponses. */
    @Test
    public void queuedCommandGetsItsReplyIntoProcessResponses() throws Exception {
        QuaseFreeServer server = new QuaseFreeServer(QuaseFreeServer.PORT);
        server.start();
        try {
            SmsController controller = new SmsController(null);
            UserAccount account = new UserAccount(); // every field toBytes writes
            account.setName("Ana");
            account.setNick("Ana");
            account.setPhone("1130000010");
            account.setCep("");
            account.setEmail("");
            account.setSex("F");
            account.setCountry("01021990");
            account.setPassword("1234");
            account.setTag("");
            UserAccount.setInstance(account);
            controller.hasProfile();

            UserProfileMessage profile = new UserProfileMessage();
            profile.setUserName("Ana");
            profile.setPhoneNumber("1130000010");
            profile.setPassword("1234");
            ConnectionSession session = session(controller);
            session.enqueue(profile);
            session.enqueue(new SystemProperties());
            // The reply is handled asynchronously after flush, hence the polling loop below.
            session.flush();

            // Polls every 20 ms for up to 5 seconds and stops as soon as the account has an id.
            for (long end = System.currentTimeMillis() + 5000; !account.hasId() && System.currentTimeMillis() < end;)
                Thread.sleep(20);
            assertTrue(account.hasId());
            // The id must also be persisted, not only set on the in-memory account.
            assertEquals(account.getId(), AppDataStore.loadUser().getId());
            session.close();
        } finally {
            server.stop();
        }
    }
}
