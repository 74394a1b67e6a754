package unnamed;

/**
 * Exceção usada para reportar erros de comunicação
 */
public final class ProtocolException extends ErrorMessageException {

	/**
	 * Cria uma nova instância de ProtocolException
	 * 
	 * @param message Mensagem descritiva sobre o erro
	 */
	public ProtocolException(String message) {
		// parse raises this for an element id with no registered template.
		super(message);
	}
}
