package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Publicidade de texto. O servidor envia int id, byte tipo e o texto (writeUTF); o registro guarda
 * tipo, texto e se já foi mostrado. Tipo 1 é a linha de "Aplicações Orvex" (name:status|...), que
 * fica no perfil; os outros vão uma vez para o ticker do menu.
 */
public final class TextPublicity {

    private byte type;

    private String text = "";

    private boolean read;

    /**
     * Lê a publicidade dos bytes que o servidor envia; o id do servidor não é usado.
     */
    public final void parse(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readInt();
        type = in.readByte();
        text = in.readUTF();
        read = false;
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(type);
        out.writeUTF(text);
        out.writeBoolean(read);
        out.flush();
        return baos.toByteArray();
    }

    public final void fromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        type = in.readByte();
        text = in.readUTF();
        read = in.readBoolean();
    }

    public final byte getType() {
        return type;
    }

    public final String getText() {
        return text;
    }

    /**
     * Há texto ainda não mostrado.
     */
    public final boolean hasText() {
        return !read && text.length() > 0;
    }

    public final boolean isPending() {
        return hasText();
    }

    public final void markRead() {
        read = true;
    }
}
