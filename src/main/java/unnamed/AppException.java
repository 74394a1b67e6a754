package unnamed;

/**
 * Falha da aplicação, apenas com mensagem; não verificada para que passe por
 * chamadas que não a declaram.
 */
public class AppException extends RuntimeException {
	public AppException(String message) {
		super(message);
	}
}
