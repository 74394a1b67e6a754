/*
 * Copies device system properties into a SystemProperties command, mapping each known property
 * name to the byte id that the command uses.
 */
package unnamed;

/**
 * Coleta as propriedades do aparelho que SystemProperties transporta.
 */
public final class DeviceInfo {

    /**
     * Names asked of System.getProperty. A name only counts if SystemProperties.getIdByName also
     * knows it.
     */
    private static final String[] NAMES = {
        "microedition.profiles", "microedition.configuration", "microedition.locale",
        "microedition.platform", "microedition.encoding", "microedition.commports",
        "microedition.hostname", "microedition.jtwi.version", "microedition.media.version",
        "microedition.pim.version", "microedition.m3g.version", "microedition.location.version",
        "Bluetooth.api.version", "microedition.io.file.FileConnection.version",
        "microedition.global.version", "microedition.chapi.version", "microedition.sip.version",
        "supports.mixing", "supports.audio.capture", "supports.video.capture",
        "supports.recording", "audio.encodings", "video.encodings", "video.snapshot.encodings",
        "streamable.contents", "wireless.messaging.sms.smsc"
    };

    /**
     * Preenche o comando com os valores de System.getProperty; as propriedades
     * que o aparelho não informa ficam de fora.
     */
    public static void collect(SystemProperties properties) {
        for (int i = 0; i < NAMES.length; i++) {
            String value = System.getProperty(NAMES[i]);
            byte id = SystemProperties.getIdByName(NAMES[i]);
            // A name is skipped when the device reports no value or when it has no id (-1), so the
            // command carries only properties that are both present and mapped.
            if (value != null && id != -1) {
                properties.setProperty(id, value);
            }
        }
    }
}
