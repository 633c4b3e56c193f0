/*
 * Reads one effect descriptor from a bundled resource through a lazily created shared instance,
 * and returns it as a Vector. The nine ints come before the two strings, in stream order, and
 * callers get each piece back by its position in the Vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Effect descriptors, read from /text/Effect/<id> (the script itself is /text/<id>): nine ints
 * {frame count, main frame width, main frame height, second frame width, second frame height,
 * anchor x, anchor y, hit box pair, monster tint}, UTF main image, UTF second image ("" for none).
 */
public final class ItemDatabase {
    private static ItemDatabase instance = null;

    /**
     * Created on the first call and reused after that. The object holds no state, so every
     * loadEffect call is independent of the others.
     */
    public static ItemDatabase getInstance() {
        if (instance == null) {
            instance = new ItemDatabase();
        }
        return instance;
    }

    /**
     * On success the Vector holds the int[9] at index 0, then the main and second image names. On
     * any exception the error is printed and the partly filled Vector is returned, so a caller may
     * get fewer than three elements and should check size before casting.
     */
    public final Vector loadEffect(int effectId) {
        Vector effect = new Vector();
        try {
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/text/Effect/" + effectId));
            int[] values = new int[9];
            // readInt is big-endian and four bytes wide, so these nine values take the first 36
            // bytes of the resource.
            for (int i = 0; i < values.length; i++) {
                values[i] = stream.readInt();
            }
            effect.addElement(values);
            effect.addElement(stream.readUTF());
            effect.addElement(stream.readUTF());
            stream.close();
        } catch (Exception ex) {
            System.err.println("effect " + effectId + " err!");
            ex.printStackTrace();
        }
        return effect;
    }
}
