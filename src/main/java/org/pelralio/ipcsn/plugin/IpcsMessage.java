package org.pelralio.ipcsn.plugin;

/**
 * A message that the tag sends over Bluetooth. Each byte is unsigned:
 *
 * byte 0 ipcsId
 *      1 messageId (DEVICE_ADV_IND_ID 0x5b is the tag's advertisement; 0x5c confirms it)
 *      2 transaction
 *      3 deviceType
 *      4 sensorid
 *      5 sensorstate1 (the button)
 *      6 sensorstate2 (the press count)
 *      7 battery
 *      8 state
 *
 * Bytes 7 and 8 come only in a 9-byte message. A message shorter than 7 bytes has messageId -1,
 * no sensor and no flags.
 */
public class IpcsMessage {
    public static final int DEVICE_ADV_IND_ID = 0x5b;
    private static final int MIN_LENGTH = 7;
    private static final int BATTERY_LENGTH = 9;
    private static final String[] FLAG_NAMES = { null, null, "transaction", null, "sensorid", "sensorstate1", "sensorstate2", "battery", "state" };

    public int messageId = -1;
    public int ipcsId = -1;
    private final byte[] data;

    public class IpcsMessagePayload {
        public int deviceType = -1;
        public String sensorData = "";
    }

    public IpcsMessage(byte[] content) {
        data = content != null && content.length >= MIN_LENGTH ? content : new byte[0];
        if (data.length > 0) {
            ipcsId = byteAt(0);
            messageId = byteAt(1);
        }
    }

    private int byteAt(int index) {
        return data[index] & 0xff;
    }

    private int flagIndex(String name) {
        for (int i = 0; i < FLAG_NAMES.length; i++) {
            if (FLAG_NAMES[i] != null && FLAG_NAMES[i].equals(name)) {
                // The battery and state bytes count only in a full 9-byte message.
                if (i >= MIN_LENGTH && data.length < BATTERY_LENGTH) return -1;
                return i < data.length ? i : -1;
            }
        }
        return -1;
    }

    public boolean hasFlag(String name) {
        return flagIndex(name) >= 0;
    }

    public int getFlag(String name) {
        int index = flagIndex(name);
        return index >= 0 ? byteAt(index) : -1;
    }

    public String getSensor() {
        int sensorId = getFlag("sensorid");
        if (sensorId == 1) return "ButtonDown";
        if (sensorId == 2) return "Button";
        return null;
    }

    public IpcsMessagePayload getPayload() {
        IpcsMessagePayload payload = new IpcsMessagePayload();
        if (data.length > 0) {
            payload.deviceType = byteAt(3);
            StringBuilder sensorData = new StringBuilder();
            for (int i = 4; i < data.length; i++) {
                sensorData.append(String.format("%02x", byteAt(i)));
            }
            payload.sensorData = sensorData.toString();
        }
        return payload;
    }

    public String getMessage() {
        return "messageId " + messageId + " ipcsId " + ipcsId + " transaction " + getFlag("transaction")
                + " sensor " + getSensor() + " sensorstate1 " + getFlag("sensorstate1")
                + " sensorstate2 " + getFlag("sensorstate2");
    }
}
