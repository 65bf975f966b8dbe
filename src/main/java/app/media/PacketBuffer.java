package app.media;

public class PacketBuffer {
	
	
	private byte[] offset;
	private int data = 0, length = 0, dataOffset = 0, payloadType =-1;

	public PacketBuffer(int length) {
		offset = new byte[length];
	}
	
	
	
	public int getDataOffset() {
		return dataOffset;
	}

	public byte[] getBuffer() {
		return offset;
	}

	public int getLength() {
		return data;
	}

	public int getOffset() {
		return length;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setDataOffset(int o) {
		dataOffset = o;
	}

	public void setLength(int l) {
		data = l;
	}

	public void setOffset(int l) {
		length = l;
	}

	public void setPayloadType(int i) {
		payloadType = i;
	}
}
