package unnamed;

import java.util.Enumeration;

/**
 * Armazena contatos em índices SortedMap.
 */
public final class ItemRegistry {

    private SortedMap keyIndex       = new SortedMap(); // por nome
    private SortedMap phoneIndex      = new SortedMap(); // por telefone normalizado
    private SortedMap labelIndex    = new SortedMap(); // itens com e-mail, por nome
    private SortedMap hiddenIndex    = new SortedMap(); // itens ocultos

    /** Adiciona um item ao registro. */
    public final void register(final Contact contact) {
        // Hidden contacts go only into hiddenIndex, so findByKey and getKeyEntries never return
        // them; findByServerId and findById still do.
        if (contact.isHidden()) {
        	hiddenIndex.put(contact.getName(), contact);
            return;
        }

        keyIndex.put(contact.getName(), contact);

        // If the phone cannot be normalized, the error is logged and the phone index is skipped;
        // the contact stays reachable by name and email.
        try {
        	phoneIndex.put(contact.getNormalizedPhone(), contact);
        } catch (final AppException e) {
            e.printStackTrace();
        }

        // Expects getEmail to be non-null; an empty string means the contact has no email.
        if (!contact.getEmail().equals(""))
            labelIndex.put(contact.getName(), contact);
    }

    /** Localiza o item pela chave (exame em keyIndex, depois em phoneIndex e por fim em labelIndex). */
    public final Contact findByKey(final String key) {
        Contact item = null;

        // 1) tentativa em keyIndex
        item = (Contact) keyIndex.get(key);

        // 2) tentativa em phoneIndex com telefone normalizado
        if (item == null) {
            try {
                // The same key is also tried as a phone. If it cannot be normalized, the error is
                // logged and the email scan still runs.
                item = (Contact) phoneIndex.get(Contact.normalizePhone(key));
            } catch (final AppException e) {
                e.printStackTrace();
            }
        }

        // 3) fallback em labelIndex por e-mail
        if (item == null) {
            // The email lookup is a linear scan in labelIndex order and returns the first exact,
            // case-sensitive match.
            for (final Enumeration e = labelIndex.elements(); e.hasMoreElements(); ) {
                final Contact candidate = (Contact) e.nextElement();
                if (candidate.getEmail().equals(key)) {
                    item = candidate;
                    break;
                }
            }
        }

        return item;
    }

    /** Obtém itens ocultos. */
    public final Enumeration getHiddenEntries() {
        return hiddenIndex.elements();
    }

    /** Obtém todos os itens indexados por nome. */
    public final Enumeration getKeyEntries() {
        return keyIndex.elements();
    }

    /** Obtém todos os itens que possuem e-mail. */
    public final Enumeration getLabelEntries() {
        return labelIndex.elements();
    }

    /** Retorna o item em determinada posição do keyIndex. */
    public final Contact getKeyEntryAt(final int idx) {
        // Walks the enumeration up to idx, returning null for a negative idx or one past the end.
        // For example, idx 2 skips two entries and returns the third.
        int i = 0;
        Contact item = null;
        Enumeration e = keyIndex.elements();
        while (e.hasMoreElements()) {
            if (i++ == idx) {
                item = (Contact) e.nextElement();
                break;
            }
            e.nextElement();
        }
        return item;
    }

    /** Localiza item por seu id no servidor (getServerId()). */
    public final Contact findByServerId(final int serverId) {
        // Visible contacts are searched first, so if a hidden contact shares the server id, the visible
        // one is returned.
        Contact item = null;

        // procura em keyIndex
        for (final Enumeration e = keyIndex.elements(); e.hasMoreElements(); ) {
            final Contact c = (Contact) e.nextElement();
            if (c.getServerId() == serverId) {
                item = c;
                break;
            }
        }

        // fallback em itens ocultos
        if (item == null) {
            for (final Enumeration e = hiddenIndex.elements(); e.hasMoreElements(); ) {
                final Contact c = (Contact) e.nextElement();
                if (c.getServerId() == serverId) {
                    item = c;
                    break;
                }
            }
        }

        return item;
    }

    /** Localiza item por sua ID (getId()). */
    public final Contact findById(final int id) {
        // As in findByServerId, visible contacts take precedence over hidden ones with the same id.
        Contact item = null;

        for (final Enumeration e = keyIndex.elements(); e.hasMoreElements(); ) {
            final Contact c = (Contact) e.nextElement();
            if (c.getId() == id) {
                item = c;
                break;
            }
        }

        if (item == null) {
            for (final Enumeration e = hiddenIndex.elements(); e.hasMoreElements(); ) {
                final Contact c = (Contact) e.nextElement();
                if (c.getId() == id) {
                    item = c;
                    break;
                }
            }
        }

        return item;
    }

    /** Retorna o item em determinada posição do labelIndex. */
    public final Contact getLabelEntryAt(final int idx) {
        // Same walk as getKeyEntryAt, over contacts that have an email.
        int i = 0;
        Contact item = null;
        Enumeration e = labelIndex.elements();
        while (e.hasMoreElements()) {
            if (i++ == idx) {
                item = (Contact) e.nextElement();
                break;
            }
            e.nextElement();
        }
        return item;
    }
}
