package lime.taxi.key.lib.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lime.taxi.standin.TaxiStandInServer;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/** The connection state that the main screen's "connection lost" banner shows (the calls themselves: SessionServerTest). */
public class ServerConnectionTest {
    private TaxiStandInServer server;
    private ServerConnection connection;

    @Before
    public void startServer() throws Exception {
        server = new TaxiStandInServer();
        connection = new ServerConnection(server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void failedCallGivesNullAndConnectionLostUntilAnAnswer() {
        // The flag is forced to false first, so the assertFalse after a good PING shows that an
        // answer clears it.
        connection.setConnected(false);
        assertNotNull(connection.call(ServerConnection.PING, Collections.emptyMap(), ParamRespSucces.class));
        assertFalse(connection.isConnectionLost());
        // With the server gone, the next call must give null and set the flag.
        server.stop();
        assertNull(connection.call(ServerConnection.PING, Collections.emptyMap(), ParamRespSucces.class));
        assertTrue(connection.isConnectionLost());
    }
}
