package unnamed;

/**
 * Sessão de conexão que utiliza um ServerConnection e um ConnectionWrapper
 */
public final class ConnectionSession extends ConnectionClient {

    /**
     * Instância de Storage utilizada pela sessão de conexão, criada sob demanda
     */
    private Storage handler;

    /**
     * Cria uma nova instância de ConnectionSession
     *
     * @param controller Gerenciador do protocolo
     * @param locations Localizações dos servidores
     */
    public ConnectionSession(SmsController controller, Endpoint[] locations) {
        super(controller, locations);

        // connection is assigned only after the superclass constructor returns.
        connection = new ServerConnection(this);
    }

    protected final Storage getHandler() {
        // Created on the first call and reused afterwards.
        if(handler == null) {
            handler = new ConnectionWrapper();
        }

        return handler;
    }
}
