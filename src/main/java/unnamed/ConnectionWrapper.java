/*
 * Storage over one stream connection to the path given by setPath, opened on first use. Input and
 * output streams come from that same connection until clear closes it, and the next call then
 * opens a new one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Storage sobre uma conexão de stream (socket://host:porta).
 */
public final class ConnectionWrapper extends Storage {
    private String path;
    private StreamConnection connection;

    public final void setPath(final String path) {
        this.path = path;
    }

    private StreamConnection open() throws IOException {
        if (connection == null) {
            connection = (StreamConnection) Connector.open(path);
        }
        return connection;
    }

    public final InputStream openInput() throws IOException {
        return open().openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return open().openOutputStream();
    }

    public final void clear() throws IOException {
        if (connection != null) {
            StreamConnection old = connection;
            // The field is set to null before close, so the next open starts a fresh connection
            // even if close throws.
            connection = null;
            old.close();
        }
    }
}
