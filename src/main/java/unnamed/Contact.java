package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *
 * Classe que representa um contato.
 *
 */
public final class Contact {
    private String name;
    private String phone;
    private String email;
    private int id;
    private int serverId;
    /**
     * 0 plain, 1 marked, 2 hidden; a single value, so the states exclude each other.
     */
    private byte flags;

    private Contact copy;

    /**
     * Retorna a cópia anterior do contato.
     *
     * @return cópia do contato
     */
    public final Contact getCopy() {
        return copy;
    }

    /**
     * Efetua uma cópia deste contato para comparações.
     */
    public final void makeCopy() {
        copy = new Contact();
        copy.setEmail(email);
        copy.serverId = serverId;
        copy.id = id;
        copy.setName(name);
        copy.setPhone(phone);
    }

    /**
     * Retorna o nome do contato.
     *
     * @return contato
     */
    public final String getName() {
        return name;
    }

    /**
     * Define o nome do contato.
     *
     * @param name nome do contato
     */
    public final void setName(final String name) {
        // Null is stored as an empty string.
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    /**
     * Define o número de telefone do contato.
     *
     * @param phone número de telefone do contato
     */
    public final void setPhone(final String phone) {
        if (phone != null) {
            this.phone = phone;
        } else {
            this.phone = "";
        }
    }

    /**
     * Retorna o número de telefone do contato.
     *
     * @return número de telefone do contato
     */
    public final String getPhone() {
        return phone;
    }

    /**
     * Retorna o id do contato no servidor; 0 se ainda não foi sincronizado.
     *
     * @return id no servidor.
     */
    public final int getServerId() {
        return serverId;
    }

    /**
     * Define o id do contato no servidor.
     *
     * @param serverId id no servidor.
     */
    public final void setServerId(final int serverId) {
        this.serverId = serverId;
    }

    /**
     * Verifica se o contato está marcado.
     *
     * @return true se contato marcado, false do contrário
     */
    public final boolean isMarked() {
        return (flags == 1);
    }

    /**
     * Verifica se o contato está oculto.
     *
     * @return true se contato oculto, false do contrário
     */
    public final boolean isHidden() {
        return (flags == 2);
    }

    /**
     * Define se o contato está marcado.
     *
     * @param marked true se o contato está marcado, false do contrário
     */
    public final void setMarked(final boolean marked) {
        // Unmarking also clears the hidden state.
        flags = (byte) (marked ? 1 : 0);
    }

    /**
     * Marca o contato como oculto; o parâmetro é ignorado.
     *
     * @param hidden ignorado
     */
    public final void setHidden(final boolean hidden) {
        flags = (byte) 2;
    }

    /**
     * Obtém o número de telefone normalizado.
     *
     * @return número de telefone normalizado
     */
    public final String getNormalizedPhone() throws AppException {
        // Values containing "@" are email addresses and come back unchanged.
        return (phone.indexOf("@") < 0) ? normalizePhone(phone) : phone;
    }

    /**
     * Normaliza número de telefone recebido.
     *
     * @param phoneNumber número de telefone
     *
     * @return número de telefone normalizado
     */
    public static String normalizePhone(final String phoneNumber) throws AppException {
        String phoneNumberCopy = phoneNumber;

        if (phoneNumberCopy == null) {
            throw new AppException("O número do telefone não existe.");
        }

        // Eight characters get the account's area code in front; ten or more keep the last ten, so
        // 13 characters lose the first 3. Other lengths pass unchanged.
        if (phoneNumberCopy.length() == 8) {
            phoneNumberCopy = UserAccount.getInstance().getAreaCode() + phoneNumberCopy;
        } else if (phoneNumberCopy.length() >= 10) {
            phoneNumberCopy = phoneNumberCopy.substring(
                    phoneNumberCopy.length() - 10, phoneNumberCopy.length());
        }

        return phoneNumberCopy;
    }

    /**
     * Retorna id do contato.
     *
     * @return id
     */
    public final int getId() {
        return id;
    }

    /**
     * Define id do contato.
     *
     * @param id id
     */
    public final void setId(final int id) {
        this.id = id;
    }

    /**
     * Obtém o email do contato.
     *
     * @return email
     */
    public final String getEmail() {
        return email;
    }


    /**
     * Define o email do contato.
     *
     * @param email email
     */

    public final void setEmail(final String email) {
        if (email != null) {
            this.email = email;
        } else {
            this.email = "";
        }
    }

    /**
     * Verifica se o contato possuí id.
     *
     * @return true se o contato possuí id, false do contrário
     */
    public final boolean hasId() {
        // -1 marks a contact without id.
        return (id != -1);
    }

    /**
     * Converte os campos da classe em bytes.
     *
     * @return bytes do contato
     *
     * @throws IOException em caso de falha de I/O
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Layout: three modified UTF-8 strings, each with a 2-byte length, then a 4-byte server id
        // and a 1-byte flags value; id is not written. fromBytes reads in the same order.
        dos.writeUTF(name);
        dos.writeUTF(phone);
        dos.writeUTF(email);
        dos.writeInt(serverId);
        dos.writeByte(flags);

        dos.flush();

        return baos.toByteArray();
    }

    /**
     * Converte o contato a partir de um array de bytes.
     *
     * @param data bytes do contato
     *
     * @throws IOException em caso de falha de I/O
     */
    public final void fromBytes(final byte[] data)
            throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        setName(dis.readUTF());
        setPhone(dis.readUTF());
        setEmail(dis.readUTF());
        // id is left unchanged.
        serverId = dis.readInt();

        flags = dis.readByte();
    }

    /**
     * Verifica se dois contatos são iguais.
     *
     * @param anObject contato, telefone ou email a ser comparado
     *
     * @return true se o telefone normalizado (ou o email) coincidir, false do contrário
     */
    public final boolean equals(Object anObject) {
        boolean b = false;

        // Contacts compare through the String branch using the other contact's normalized phone,
        // or its phone as is when it holds "@".
        if (anObject instanceof Contact) {
            Contact contact = (Contact) anObject;

            try {
                String phone = contact.getNormalizedPhone();
                b = equals(phone);
            } catch (AppException e) {
                // A normalization failure leaves the result false.
                e.printStackTrace();
            }
        } else if (anObject instanceof String) {
            String phone = (String) anObject;

            if (phone.indexOf("@") < 0) {
                try {
                    // The argument is compared as given, not normalized.
                    b = getNormalizedPhone().equals(phone);
                } catch (AppException e) {
                    e.printStackTrace();
                }
            } else {
                if (email.equals(phone)) {
                    b = true;
                }
            }
        }

        return b;
    }

    /**
     * Obtém o código hash deste objeto.
     *
     * @return hash
     */
    public final int hashCode() {
        // Equal contacts share the normalized phone that equals compares; one without a phone is
        // hashed by its e-mail.
        return (phone.equals("") ? email : getNormalizedPhone()).hashCode();
    }
}
