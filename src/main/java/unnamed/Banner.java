package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Publicidade de imagem: o banner que vira a próxima imagem do splash. O servidor e o registro
 * usam o mesmo formato: int id, short estado, int tamanho e os bytes da imagem PNG.
 * <br />
 * Estado 0: banner novo, ainda não mostrado; estado 1: já mostrado uma vez (markDisplayed). O id
 * é o do servidor, enviado de volta como o código da última publicidade.
 */
public final class Banner {

    private static final short SHOWN = 1;

    private int id;

    private short state;

    private byte[] image;

    /**
     * Lê o banner dos bytes que o servidor envia.
     */
    public final void parse(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        id = in.readInt();
        state = in.readShort();
        image = new byte[in.readInt()];
        in.readFully(image);
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeInt(id);
        out.writeShort(state);
        if (image != null) {
            out.writeInt(image.length);
            out.write(image);
        } else {
            out.writeInt(0);
        }
        out.flush();
        return baos.toByteArray();
    }

    public final void fromBytes(byte[] data) throws IOException {
        parse(data);
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final short getState() {
        return state;
    }

    public final void setState(short state) {
        this.state = state;
    }

    /**
     * Já foi mostrado: pode vir outro.
     */
    public final boolean isReady() {
        return state == SHOWN;
    }

    /**
     * Ainda espera para ser mostrado.
     */
    public final boolean isBusy() {
        return hasImage();
    }

    /**
     * Há imagem ainda não mostrada.
     */
    public final boolean hasImage() {
        return image != null && image.length > 0 && state != SHOWN;
    }

    public final byte[] getImageData() {
        return image;
    }

    public final void markDisplayed() {
        state = SHOWN;
    }

    public final void clearImage() {
        image = null;
    }
}
