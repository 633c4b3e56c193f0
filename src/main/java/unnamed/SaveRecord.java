/*
 * Converts one record to and from a byte array with DataOutputStream and DataInputStream. toBytes
 * and fromBytes share one layout: name as UTF, id as a four-byte int, value1 to value5 as one byte
 * each, then description as UTF. Bytes produced by toBytes therefore read back into the same field
 * values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveRecord
{
    public String name;
    public int    id;
    public byte   value1;
    public byte   value2;
    public byte   value3;
    public byte   value4;
    public byte   value5;    
    public String description;

    public SaveRecord()
    {
    }

    public SaveRecord(String name, int id, byte value1, byte value2, byte value3, byte value4, byte value5, String description)
    {
        this.name        = name;
        this.id          = id;
        this.value1      = value1;
        this.value2      = value2;
        this.value3      = value3;
        this.value4      = value4;
        this.value5      = value5;        
        this.description = description;
    }
        
    /**
     * On short or malformed input the stack trace is printed, and the fields read before the
     * failure keep their new values.
     */
    public final void fromBytes(byte[] bytes)
    {
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream      data       = new DataInputStream(byteStream);

            this.name   = data.readUTF();
            this.id     = data.readInt();
            this.value1 = data.readByte();
            this.value2 = data.readByte();
            this.value3 = data.readByte();
            this.value4 = data.readByte();
            this.value5 = data.readByte();
            this.description = data.readUTF();
            
            data.close();
            byteStream.close();
        }        
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Example: name "AB" and description "C" give 2+2, then 4, then 5, then 2+1, for 16 bytes in
     * all, since each string is prefixed by a two-byte length. Returns null if writing fails, such
     * as when name or description is null.
     */
    public final byte[] toBytes()
    {
        byte[] bytes = null;

        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream      data       = new DataOutputStream(byteStream);

            data.writeUTF(this.name);
            data.writeInt(this.id);

            data.writeByte(this.value1);
            data.writeByte(this.value2);
            data.writeByte(this.value3);
            data.writeByte(this.value4);
            data.writeByte(this.value5);                                        
            data.writeUTF(this.description);

            data.flush();

            bytes = byteStream.toByteArray();

            data.close();
            byteStream.close();
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return bytes;
    }

}
