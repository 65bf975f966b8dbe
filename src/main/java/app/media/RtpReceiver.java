/*
 * Turns datagrams into PacketBuffer entries for the CallStatsHolder jitter buffer. decodePacket
 * strips the outer layer chosen by the mediaEncodeExtension setting, then in most modes removes a
 * 4-byte prefix and trailing padding, then in byte-saver mode undoes the trailer, XOR and
 * random-padding layers and rebuilds the sequence, and finally enqueues packets the buffer reports
 * as unique. Settings are copied from SIPProvider.getStunInfo() in the constructor and again by
 * reconfigure. The SipReceiverThread worker is only created when social bypass is off in those
 * settings or setSocialBypass(true) was called, and the lifecycle methods touch it under that
 * condition.
 */
package app.media;

import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec112;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec115;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec117;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec127;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec2;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.media.receiver.SipReceiverThread;

import java.net.DatagramPacket;

public class RtpReceiver {
	private CallStatsHolder jitterBuffer;
	private SipReceiverThread worker = null;
	private boolean byteSaverEnabled = false;
	private int rtpHeaderLength;
	/**
	 * wrapPending and sequenceCounter carry state between packets to supply the missing high
	 * sequence byte in one-byte sequence mode.
	 */
	private boolean wrapPending;
	private int sequenceCounter;
	/**
	 * Int flags copied from the settings; zero turns each step off.
	 */
	private int xorMode;
	private int duplicateEnabled;
	private int oneByteSequenceMode;
	/**
	 * Traffic counters shared by all receivers; each accessor below synchronizes on the class.
	 */
	private static volatile int byteCount = 0, packetCount = 0;

	private boolean socialBypass;
	SIPProvider provider;
	private PacketCodec2 compressor;

	public RtpReceiver(SIPProvider theProvider) {
		
		provider = theProvider;
		byteSaverEnabled = (SIPProvider.getStunInfo().byteSaver > 0);
		xorMode = SIPProvider.getStunInfo().useXorRTP;
		duplicateEnabled = SIPProvider.getStunInfo().duplicateOutgoingPacket;
		oneByteSequenceMode = SIPProvider.getStunInfo().useOneByteSequence;
		rtpHeaderLength = SIPProvider.getStunInfo().getRtpHeaderLength();
		jitterBuffer = CallStatsHolder.getInstance(theProvider);
		
		socialBypass = false;
		// With social bypass enabled no worker is started here, so worker stays null until
		// reconfigure runs with socialBypass set.
		if (SIPProvider.getStunInfo().enableSocialBypass != 1)
		{
			worker = new SipReceiverThread(provider, jitterBuffer, this,null);
			worker.start();
		}
		// Used only for the "114" extension; reset before the first packet.
		compressor = new PacketCodec2();
		compressor.reset();
	}
	

	
	public void suspend() {
		CallStatsHolder.lastPlayedSeq = -1;
		jitterBuffer.pause();
		// The worker is paused, not stopped, under the same bypass condition used by stopWorker
		// and reconfigure.
		if (SIPProvider.getStunInfo().enableSocialBypass != 1 || socialBypass)
		if (worker != null)
			worker.paused = true;
	}
	
	public synchronized static int getByteCount() {
		return byteCount;
	}

	public synchronized static int getPacketCount() {
		return packetCount;
	}
	
	public synchronized static void addBytes(int i) {
		byteCount += i;
	}

	public synchronized static void incrementPacketCount() {
		packetCount++;
	}

	public synchronized static void resetByteCount() {
		byteCount = 0;
	}

	public synchronized static void resetPacketCount() {
		packetCount = 0;
	}

	public void stopWorker() {
		if (SIPProvider.getStunInfo().enableSocialBypass != 1 || socialBypass)
		if (worker != null) {
			// Dropping the reference lets reconfigure start a fresh worker later.
			worker.shutdown();
			worker = null;
		}
	}
	
	public void resetJitterBuffer() {
		jitterBuffer.resetPlayback();
	}

	public void reconfigure() {
		byteSaverEnabled = (SIPProvider.getStunInfo().byteSaver > 0);
		xorMode = SIPProvider.getStunInfo().useXorRTP;
		duplicateEnabled = SIPProvider.getStunInfo().duplicateOutgoingPacket;
		oneByteSequenceMode = SIPProvider.getStunInfo().useOneByteSequence;
		rtpHeaderLength = SIPProvider.getStunInfo().getRtpHeaderLength();
		jitterBuffer.clearQueue();
		jitterBuffer.init();
		
		if (SIPProvider.getStunInfo().enableSocialBypass != 1 || socialBypass)
		{
			// A worker that was never started or has ended is replaced; a running one keeps going
			// and only gets the current mediaSocket.
			if (worker == null || !worker.isAlive()) {
				worker = new SipReceiverThread(provider, jitterBuffer, this, provider.mediaSocket );
				worker.start();
			}
			worker.setSocket(provider.mediaSocket);
		}	
	}

	public void setSocialBypass(boolean newPath) {
		socialBypass = newPath;
	}

	public void startJitterBuffer() {
		jitterBuffer.startPlayback();
	}

	public void stopJitterBuffer() {
		jitterBuffer.stopPlayback();
	}
	
	public void drainJitterBuffer() {
		jitterBuffer.drain();
	}
	
	public void releaseJitterBuffer() {
		jitterBuffer.release();
	}

	/**
	 * Synchronized because the one-byte sequence state and the compressor are shared between
	 * calls; packet's data and length are modified in place.
	 */
	public synchronized void decodePacket(DatagramPacket packet) {
		
		if (!SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty())
		{
			int fl=0;
			
			
			// Each branch unwraps the outer layer in place and shrinks the packet length to what
			// remains; an unknown extension leaves the packet unchanged.
			if(SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("112") || SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("113"))
			{
				// Unlike the other codecs this one gets no offset, so data is taken from the start
				// of the array.
				fl = PacketCodec112.decode(packet.getData(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("114"))
			{
				fl=compressor.unpack(packet.getData(),packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("115"))
			{
				fl=PacketCodec115.decode(packet.getData(),packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("117"))
			{
				fl=PacketCodec117.decode(packet.getData(),packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("118"))
			{
				// Drops a fixed 52-byte prefix: for a 200-byte packet, 148 bytes move to the
				// offset; shorter packets are discarded.
				byte tmp[]=packet.getData();
				int endOff = packet.getOffset()+packet.getLength()-52;
				int  length = endOff-packet.getOffset();
				if (length >= 0) {
					System.arraycopy(tmp, packet.getOffset() +52, tmp, packet.getOffset(),length);
				}
				fl=packet.getLength()-52;
				if (fl < 0) {
					return;
				}
				packet.setLength(fl);
			}

			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("119"))
			{
				fl=provider.codec119.decode(packet.getData(),packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("120"))
			{
				byte packetData[] =packet.getData();
				int offset=packet.getOffset();
				int length=packet.getLength();
				int i;
				// Same idea with a 16-byte prefix, shifted byte by byte.
				if (length < 16) {
					return;
				}
				for(i = offset; i < offset + length - 16; i++)
				{
					packetData[i] = packetData[i+16];
				}
				fl=packet.getLength()-16;
				packet.setLength(fl);


			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("121"))
			{
				fl=provider.codec121.decode(packet.getData(), packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("122"))
			{
				fl=provider.codec122.decode(packet.getData(), packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("123"))
			{
				fl=provider.codec123.decode(packet.getData(), packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("124"))
			{
				
				fl=provider.codec124.decode(packet.getData(), packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("125"))
			{
				fl=provider.codec125.decode(packet.getData(), packet.getOffset(), packet.getLength());
				packet.setLength(fl);
			}

			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("126"))
			{
				byte packetData[] =packet.getData();
				int offset=packet.getOffset();
				int length=packet.getLength();
				// fl doubles as the copy length, so a negative value must return before arraycopy.
				fl=length - 18;
				if (fl < 0) {
					return;
				}
				System.arraycopy(packetData, offset+ 18, packetData, offset,fl);
				packet.setLength(fl);
			}		
			else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("127"))
			{
				PacketCodec127 tmp=provider.codec127;
				byte packetData[] =packet.getData();
				int offset=packet.getOffset();
				int length=packet.getLength();
				// The header value at offset 8 is read before the 21-byte prefix is shifted away,
				// since the copy overwrites those bytes.
				tmp.headerValue = PacketCodec.readValue(packetData, offset+ 8);
				fl=length - 21;
				if (fl < 0) {
					return;
				}
				System.arraycopy(packetData, offset+ 21, packetData, offset,fl);
				packet.setLength(fl);
			}		




		}
		
		// Ten spare bytes leave room for the high sequence byte appended in one-byte sequence
		// mode.
		PacketBuffer DP = new PacketBuffer(packet.getLength() + 10);
		int length = packet.getLength();


		// Raw copy from index 0, ignoring the packet offset, when no extension is set, encryption
		// mode is negative, or the extension starts with "5".
		if (SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() || provider.mediaEncryptionMode < 0 || SIPProvider.getStunInfo().mediaEncodeExtension.toString().startsWith("5")) {
			
			System.arraycopy(packet.getData(), 0, DP.getBuffer(), 0, packet.getLength());
		}
		
		else {
			// 4-byte prefix: two bytes, then the length of the trailing block to drop
			if (packet.getLength() < 4) {
				return;
			}
			// Big-endian: bytes 0x00 0x0A give 10, so a 100-byte packet yields 100 - 4 - 10 = 86
			// bytes; a count past the end drops the packet.
			int paddingLength = ((packet.getData()[2] & 0xff) << 8) | (packet.getData()[3] & 0xff);
			if (paddingLength > packet.getLength() - 4) {
				return;
			}
			System.arraycopy(packet.getData(), 4, DP.getBuffer(), 0, packet.getLength() - 4 - paddingLength);
			length = packet.getLength() - 4 - paddingLength;
		}
		
		if(socialBypass && !SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() && !SIPProvider.getStunInfo().mediaEncodeExtension.toString().startsWith("5"))

		{
			// Records the sender's address with the provider on the bypass path.
			provider.updateMediaAddress(packet.getSocketAddress());
		}

		// Anything longer than 1500 bytes after unwrapping is dropped before any index math on it.
		if (length > 1500) {
			return;
		}

		int sequence;

		if (byteSaverEnabled) {
		
			if (duplicateEnabled != 0 && ((DP.getBuffer()[length - 1] & 0xff) == 0xff)) {
				if (((DP.getBuffer()[length - 2] & 0xff) == 0xfe)) {
					// strip the descending 0xff, 0xfe, 0xfd, ... trailer
					int i = 1;
					// For a tail 0xfd 0xfe 0xff the loop stops with i = 2, so length shrinks by 3,
					// removing the whole trailer.
					while ((DP.getBuffer()[length - 2 - i] & 0xff) == (0xfe - i))
						i++;
					length = length - 1 - i;
				}
			}

			if (xorMode != 0) {
				// Byte 0 is the key and stays unchanged; every later byte up to length is XORed
				// with it.
				for (int i = 1; i < length; i++)
					DP.getBuffer()[i] = (byte) (DP.getBuffer()[i] ^ DP.getBuffer()[0]);
			}

			// Random-length padding is removed only when the settings give a positive min/max
			// spread and either fixed-port media is off or random outgoing packets are on.
			if (SIPProvider.getStunInfo().dialerMaxRandomLength > 0 && SIPProvider.getStunInfo().dialerMaxRandomLength - SIPProvider.getStunInfo().dialerMinRandomLength > 0 && (
					SIPProvider.getStunInfo().useFixedPortMedia != 1 || SIPProvider.getStunInfo().randomOutgoingPacket)) {
				// This works on packet's own array, not DP: bytes from rtpHeaderLength + 2 on are
				// XORed with the byte at rtpHeaderLength before the padding count there is read.
				for (int i = rtpHeaderLength + 2; i < packet.getLength(); i++)
					packet.getData()[i] = (byte) ((packet.getData()[i] ^ packet.getData()[rtpHeaderLength]) & 0xff);

				if (packet.getLength() < rtpHeaderLength + 4) {
					return;
				}
				int paddingLength = ((packet.getData()[rtpHeaderLength+2] & 0xff) << 8) | (packet.getData()[rtpHeaderLength+3] & 0xff);
				if (paddingLength > packet.getLength() - 4 - rtpHeaderLength) {
					return;
				}
				// Payload after the 4-byte block lands right after DP's header bytes; with
				// rtpHeaderLength 2, a 60-byte packet and padding 10, 44 bytes are copied and
				// length becomes 46.
				System.arraycopy(packet.getData(), rtpHeaderLength+4, DP.getBuffer(), rtpHeaderLength, packet.getLength() - 4 - paddingLength - rtpHeaderLength);

				length = packet.getLength() - 4 - paddingLength;

			}
		
			if (oneByteSequenceMode != 0) {
				// append a high byte so the one-byte sequence becomes two bytes
				int currentByte = DP.getBuffer()[length - 1];
				int tempseq = sequenceCounter;
				// With sequenceCounter 5, low byte 200 gets high byte 4; low byte 10 sets
				// wrapPending and gets 5; the next low byte in 21..50 raises the counter to 6 and
				// still gets 5; later bytes above 50 also get 5.
				if ((currentByte & 0xff) <= 20) {
					wrapPending = true;
					tempseq++;
				} else if ((currentByte & 0xff) <= 50 && wrapPending) {
					tempseq++;
					sequenceCounter = tempseq;
					wrapPending = false;
				}
				tempseq--;
				DP.getBuffer()[length++] = (byte) (tempseq & 0xff);
			}
			// The high byte is last and the low byte just before it, so the sequence reads
			// little-endian from the end.
			sequence = ((DP.getBuffer()[length - 1] & 0xff) << 8) | (DP.getBuffer()[length - 2] & 0xff);

		} else {
			// Without byte saver the sequence is the big-endian field at bytes 2 and 3 of the RTP
			// header that starts at rtpHeaderLength.
			sequence = ((DP.getBuffer()[rtpHeaderLength + 2] & 0xff) << 8) | (DP.getBuffer()[rtpHeaderLength + 3] & 0xff);
		}

		if (jitterBuffer.isUniqueSequence(sequence)) {
						
			int offset = rtpHeaderLength;
			int byteCount = length - offset;
			int headerSize = 12;
			// Byte-saver packets carry no 12-byte RTP header and end with the 2 sequence bytes,
			// which are excluded from byteCount.
			if (byteSaverEnabled) {
				byteCount -= 2;
				headerSize = 0;
			} else {
				// RTP padding bit: the last byte counts padding bytes to remove, so 172 bytes
				// ending in 4 leave 168.
				int padded = (DP.getBuffer()[offset] & 0x20);
				if (padded > 0) {
					int paddingCount = DP.getBuffer()[offset + byteCount - 1] & 0xff;
					byteCount -= paddingCount;
				}
			}
			// The consumer gets the header size as offset and rtpHeaderLength as dataOffset;
			// byteCount counts from dataOffset.
			DP.setOffset(headerSize);
			DP.setLength(byteCount);
			DP.setDataOffset(offset);
			DP.setSequence(sequence);
			try {
				jitterBuffer.enqueue(DP);
			} catch (Exception e) {
				// An enqueue failure is printed and only this packet is lost.
				e.printStackTrace();
			}
		}
	}

}
