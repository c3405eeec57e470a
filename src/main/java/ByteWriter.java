/*
 * Builds a byte array in memory by writing big-endian values through a DataOutputStream onto a
 * ByteArrayOutputStream. toBytes returns a copy of the result, and close drops both streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ByteWriter
{
	protected ByteArrayOutputStream buffer = null;
	public DataOutputStream out = null;

	public ByteWriter() throws Exception
	{
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}

	public final void writeInt(int value) throws Exception
	{
		out.writeInt(value);
	}

	public final void writeUTF(String value) throws Exception
	{
		out.writeUTF(value);
	}

	public final void writeBytes(byte[] value) throws Exception
	{
		out.write(value);
	}

	public final void writeByte(byte value) throws Exception
	{
		out.writeByte(value);
	}

	public final void writeBoolean(boolean value) throws Exception
	{
		out.writeBoolean(value);
	}

	public final void flush() throws Exception
	{
		out.flush();
	}

	public final byte[] toBytes()
	{
		try
		{
			byte[] packet;

			packet = buffer.toByteArray();
			// The copy's first byte is overwritten with zero. On an empty buffer this index
			// throws, and null is returned.
			packet[0] = (byte)0;

			return packet;
		}

		catch (Exception e)
		{
		}

		return null;
	}

	public final void close() throws Exception
	{
		out.close();
		out = null;

		// After close both fields are null, so later writes throw and toBytes returns null.
		buffer.close();
		buffer = null;
	}
}
