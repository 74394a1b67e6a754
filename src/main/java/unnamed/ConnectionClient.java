package unnamed;

/**
 * Lado cliente da conexão: a fila de comandos, o endereço do servidor e o
 * retorno das respostas ao controlador.
 */
public abstract class ConnectionClient {
    protected ServerConnection connection;
    private SmsController controller;
    private Endpoint[] locations;
    private CommandRegistry queue = new CommandRegistry();

    public ConnectionClient(SmsController controller, Endpoint[] locations) {
        this.controller = controller;
        this.locations = locations;
    }

    protected abstract Storage getHandler();

    public final Storage getStorage() {
        Storage storage = getHandler();
        storage.setPath(locations[0].toString());
        return storage;
    }

    public final long getUserId() {
        return controller.getUserId();
    }

    public final void connectionFailed() {
        System.out.println("Falha ao conectar em " + locations[0]);
    }

    /**
     * A conexão terminou: a próxima abertura usa uma nova.
     */
    public final void connectionClosed() {
        try {
            getHandler().clear();
        } catch (Exception e) {
        }
    }

    public final void showError(String message) {
        controller.showError(message);
    }

    public final void receive(ProtocolNode[] commands) {
        controller.processResponses(commands);
    }

    public final void enqueue(ProtocolNode command) {
        queue.add(command);
    }

    public final void flush() {
        try {
            connection.send(queue);
        } finally {
            // A send that fails before writing leaves nothing for the next one to repeat.
            queue.clear();
        }
    }

    public final void close() {
        connection.close();
    }

    public final boolean checkConnection() {
        return connection.checkAlive();
    }
}
