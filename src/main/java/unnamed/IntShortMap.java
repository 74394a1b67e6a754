package unnamed;

/**
 * Classe que implementa um mapa para associar valores inteiros curtos a um ID.
 * <br />
 * Cada chave armazenada por essa classe é representada por um identificador
 * inteiro
 */
public final class IntShortMap {

    /**
     * Tabela do mapa
     */
    private Match[] buckets;

    /**
     * Número de chaves no mapa
     */
    private int size;

    /**
     * Indica se o tamanho da tabela é uma potência de 2
     */
    private final boolean powerOfTwo;

    /**
     * Valor do fator de carga. Define o momento no qual será necessário
     * recalcular o tamanho da tabela
     */
    private final int loadFactor;

    /**
     * Cria uma nova instância de IntShortMap com capacidade fixa de 2048
     * (o parâmetro não é usado)
     */
    public IntShortMap(final int capacity) {
        this(2048, 75);
    }

    /**
     * Cria uma nova instância de IntShortMap
     * 
     * @param capacity Capacidade da tabela
     * @param loadPercentage Fator de carga
     */
    private IntShortMap(final int capacity, final int loadPercentage) {
        // With the fixed arguments this is 2048 * 100 / 75 = 2730 buckets. The loop stops at 4096,
        // which differs from 2730, so powerOfTwo is false and every index uses modulo.
        int tableSize = (capacity * 100) / loadPercentage;
        
        int powerOfTwoSize = 1;
        while(tableSize > powerOfTwoSize) {
            powerOfTwoSize <<= 1;
        }
        
        powerOfTwo = powerOfTwoSize == tableSize;
        
        buckets = new Match[tableSize];
        loadFactor = 75;
    }

    /**
     * Adiciona um par (Chave, Valor) ao mapa. A função avalia a necessidade
     * de recalcular o tamanho da tabela e, novamente, distribuir os pares e
     * adicionar o par indicado.
     * 
     * @param id Identificado da chave
     * @param value Valor a ser associado a chave
     */
    public final boolean put(final int id, final short value) {
        // size counts distinct keys, not values. With 2730 buckets the table grows on a put made
        // while 2075 keys are stored (207500 / 2730 = 76, which exceeds 75). The check runs before
        // the key is looked up, even when the key already exists.
        Match currentRow, lastRow;

        // avalia se é necessário recalcular o tamanho da tabela e redistribuir
        // os valores
        if(((size * 100) / buckets.length) > loadFactor) {

            int newLength;
            if(powerOfTwo) {
                newLength = buckets.length << 1;
            } else {
                // Non-power-of-two sizing keeps an odd length: 2 * 2730 - 1 = 5459.
                newLength = (buckets.length << 1) - 1;
            }

            Match[] enlarged = new Match[newLength];

            // percorre a tabela distribuindo os Match
            Match m, n;
            for(int i = 0; i < buckets.length; i++) {
                m = buckets[i];

                while(m != null) {

                    int index;
                    if(powerOfTwo) {
                        // Clearing the sign bit keeps negative keys at a valid index: -1 maps to
                        // 2147483647 % 2730 = 127.
                        index = m.key & 0x7FFFFFFF & (newLength - 1);
                    } else {
                        index = (m.key & 0x7FFFFFFF) % newLength;
                    }

                    // se houve colisão
                    if((currentRow = enlarged[index]) != null) {
                        while(currentRow.next != null) {
                            currentRow = currentRow.next;
                        }

                        currentRow.next = m;
                    } else {
                        enlarged[index] = m;
                    }

                    // a associação com a próxima linha é perdida,
                    // pois os Match serão redistribuídos
                    n = m;
                    m = m.next;
                    // The successor is read before next is cleared, so the old chain is still
                    // walked and each moved entry ends its new chain.
                    n.next = null;
                }
            }

            buckets = enlarged;
        }

        // insere o par associado a chave (idChave:valor)
        int index;
        if(powerOfTwo) {
            index = id & 0x7FFFFFFF & (buckets.length - 1);
        } else {
            index = (id & 0x7FFFFFFF) % buckets.length;
        }

        // acesso a uma posição vazia na tabela
        if((currentRow = buckets[index]) == null) {
            Match m = new Match(id, new short[3]);
            m.values[0] = value;
            m.count++;
            buckets[index] = m;
            size++;

            return true;
        }

        // acessa uma posição previamente ocupada
        lastRow = null;
        do {
            // caso haja mais de um valor associado a uma chave
            if(currentRow.key == id) {
                // Repeated values for one key are all kept, in insertion order. The array starts
                // with 3 slots and doubles when count reaches its length, so the third value grows
                // it to 6.
                currentRow.count++;

                if(currentRow.count == currentRow.values.length) {
                    short[] bigger = new short[currentRow.values.length << 1];
                    System.arraycopy(currentRow.values, 0, bigger,
                            0, currentRow.values.length);

                    currentRow.values = bigger;
                }

                currentRow.values[currentRow.count - 1] = value;

                return true;
            }

            lastRow = currentRow;
        } while((currentRow = currentRow.next) != null);

        // adiciona o valor à última linha da tabela, caso haja uma colisão
        currentRow = new Match(id, new short[3]);
        currentRow.values[0] = value;
        currentRow.count++;
        size++;
        lastRow.next = currentRow;
        // put always returns true.
        return true;
    }

    /**
     * Recupera o 'Match' associado a uma chave
     * 
     * @param id Identificador da chave
     * @return 'Match' associado à chave
     */
    public final Match get(final int id) {
        Match match;

        // calcula o índice a partir do id da chave
        int index;
        if(powerOfTwo) {
            index = id & 0x7FFFFFFF & (buckets.length - 1);
        } else {
            index = (id & 0x7FFFFFFF) % buckets.length;
        }

        if((match = buckets[index]) == null) {
            return null;
        }

        // percorre todas as linhas da tabela, enquanto houver um associado
        // ao índice
        do {
            // In the returned Match, only the first count entries of values are valid.
            if(match.key == id) {
                return match;
            }
        } while((match = match.next) != null);

        return null;
    }

    /**
     * Limpa a tabela do mapa e redefine os valores dos campos para torná-lo
     * reutilizável
     */
    public final void clear() {
        for(int i = 0; i < buckets.length; i++) {
            buckets[i] = null;
        }

        // The table keeps its current length, including any growth.
        size = 0;
    }
}
