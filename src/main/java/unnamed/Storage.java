package unnamed;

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
    public abstract void clear();

    /**
     * Retorna um stream de entrada para leitura.
     *
     * @return stream de entrada
     */
    public abstract InputStream openInput();

    /**
     * Retorna um stream de saída para escrita.
     *
     * @return stream de saída
     */
    public abstract OutputStream openOutput();
}
