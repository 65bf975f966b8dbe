/*
 * Holds one received media packet for the jitter buffer: the byte array plus the payload length,
 * two offsets into it and the parsed sequence number.
 */
package app.media;

public class PacketBuffer {
	
	
	private byte[] buffer;
	/**
	 * sequence stays -1 until one is set.
	 */
	private int length = 0, offset = 0, dataOffset = 0, sequence =-1;

	public PacketBuffer(int length) {
		buffer = new byte[length];
	}
	
	
	
	public int getDataOffset() {
		return dataOffset;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getLength() {
		return length;
	}

	public int getOffset() {
		return offset;
	}

	public int getSequence() {
		return sequence;
	}

	public void setDataOffset(int o) {
		dataOffset = o;
	}

	public void setLength(int l) {
		length = l;
	}

	public void setOffset(int l) {
		offset = l;
	}

	public void setSequence(int i) {
		sequence = i;
	}
}
