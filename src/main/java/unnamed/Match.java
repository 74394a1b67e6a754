package unnamed;

/**
 * Entrada de um {@link IntShortMap}: uma chave, os valores associados a ela
 * e a próxima entrada do mesmo balde.
 */
public final class Match {

    /**
     * Chave da entrada
     */
    public final int key;

    /**
     * Valores associados à chave; só os primeiros 'count' são válidos
     */
    public short[] values;

    /**
     * Número de valores válidos em 'values'
     */
    public int count;

    /**
     * Próxima entrada do mesmo balde, ou null
     */
    public Match next;

    /**
     * Cria uma nova entrada, ainda sem valores contados
     *
     * @param key Chave da entrada
     * @param values Vetor inicial dos valores
     */
    public Match(final int key, final short[] values) {
        this.key = key;
        this.values = values;
    }
}
