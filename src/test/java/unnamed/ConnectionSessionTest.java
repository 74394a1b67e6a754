package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The app's ConnectionSession against the server stand-in on loopback. */
public class ConnectionSessionTest {

    @Before
    public void emptyPhone() {
        TestDevice.clearStores();
    }

    static ConnectionSession session(SmsController controller) {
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
        long start = System.currentTimeMillis();
        try {
            session(null).checkConnection(); // SmsController.testConnection turns this into false
            fail();
        } catch (ErrorMessageException expected) {
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    /**
     * A queued send travels with the caller's id; the reply (a compressed banner, the profile's
     * Aplicações line, then the subscription offer) goes through processResponses into the stores.
     */
    @Test
    public void queuedCommandGetsItsReplyIntoProcessResponses() throws Exception {
        QuaseFreeServer server = new QuaseFreeServer(QuaseFreeServer.PORT);
        server.start();
        try {
            server.quota = 0;
            long id = QuaseFreeServerTest.active("1130000010").id;
            SmsController controller = new SmsController(null);
            UserAccount account = new UserAccount(); // as the registration left it
            account.setId(id);
            account.setFirstName("Ana");
            account.setLastName("Ana");
            account.setPhone("1130000010");
            account.setZip("");
            account.setAddress("");
            account.setStreet("F");
            account.setRegion("1234");
            account.setTag("");
            account.setActive(true);
            UserAccount.setInstance(account);

            SendMessage send = QuaseFreeServerTest.message(3, "ana@example.org");
            PublicityRecord publicity = new PublicityRecord();
            publicity.setAction((byte) 1);
            publicity.setLastPublicityCode(-99);
            publicity.setRequireTextPublicity(true);
            send.addSubcommand(publicity);
            ConnectionSession session = session(controller);
            session.enqueue(send);
            session.flush();

            // the line is handled after the banner, and only a known, active caller gets it
            for (long end = System.currentTimeMillis() + 5000; !String.valueOf(account.getCountry())
                    .startsWith("QuaseFree:ativo|") && System.currentTimeMillis() < end;)
                Thread.sleep(20);
            assertTrue(account.getCountry().startsWith("QuaseFree:ativo|"));
            Banner banner = AppDataStore.loadBanner();
            assertEquals(1, banner.getId());
            assertTrue(banner.hasImage());
            session.close();
        } finally {
            server.stop();
        }
    }
}
