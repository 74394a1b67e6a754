package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base da conexão com o servidor: os streams, o estado e a leitura das
 * mensagens de informação.
 */
public abstract class ServerConnectionBase implements Runnable {
    protected ConnectionClient client;
    protected InputStream input;
    protected OutputStream output;
    /**
     * 0 fechada, 1 aberta, 2 inicializada
     */
    protected byte state;
    protected ByteArrayOutputStream buffer;

    public ServerConnectionBase(ConnectionClient client) {
        this.client = client;
    }

    public final boolean isOpen() {
        return state != 0;
    }

    public final boolean isInitialized() {
        return state == 2;
    }

    /**
     * Envia o que está no buffer.
     */
    protected final void flush() throws IOException {
        output.write(buffer.toByteArray());
        output.flush();
        buffer.reset();
    }

    protected final byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> ((7 - i) << 3));
        }
        return bytes;
    }

    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Lê os comandos de uma mensagem de informação e os entrega ao cliente.
     */
    protected final void processMessage() throws ErrorMessageException {
        client.receive(CommandRegistry.readAll(new InputReader(input)));
    }
}
