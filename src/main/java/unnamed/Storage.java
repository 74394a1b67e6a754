package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Classe que representa uma área de armazenamento.
 *
 */
public abstract class Storage {
    /**
     * Ajusta o caminho da área de armazenamento.
     *
     * @param path caminho
     */
    public abstract void setPath(final String path);

    /**
     * Remove o conteúdo da área de armazenamento.
     */
    public abstract void clear() throws IOException;

    /**
     * Retorna um stream de entrada para leitura.
     *
     * @return stream de entrada
     */
    public abstract InputStream openInput() throws IOException;

    /**
     * Retorna um stream de saída para escrita.
     *
     * @return stream de saída
     */
    public abstract OutputStream openOutput() throws IOException;
}
