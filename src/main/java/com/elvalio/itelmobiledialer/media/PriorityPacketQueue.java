package com.elvalio.itelmobiledialer.media;

import app.media.PacketBuffer;

import java.util.PriorityQueue;

/**
 * The jitter buffer: packets ordered by their 16-bit sequence (PacketBuffer.getSequence), held
 * until jitterBufferLength of them are queued, then handed out in order. A sequence already
 * queued, or among the last ones taken in, is not unique, so duplicated packets play once.
 */
public class PriorityPacketQueue {
	private static final int RECENT = 64;

	private final PriorityQueue<PacketBuffer> queue = new PriorityQueue<>(16,
			(a, b) -> (short) (a.getSequence() - b.getSequence()));
	private final int waitMillis;
	private final int maxPacketBytes;
	private final int jitterBufferLength;
	private final int[] recent = new int[RECENT];
	private int recentCount = 0;
	private boolean buffering = true;

	public PriorityPacketQueue(int waitMillis, int maxPacketBytes, int jitterBufferLength) {
		this.waitMillis = waitMillis;
		this.maxPacketBytes = maxPacketBytes;
		this.jitterBufferLength = Math.max(1, jitterBufferLength);
	}

	public synchronized void enqueue(PacketBuffer packet) {
		if (packet.getLength() > maxPacketBytes) {
			return;
		}
		recent[recentCount++ % RECENT] = packet.getSequence();
		queue.add(packet);
		if (queue.size() >= jitterBufferLength) {
			buffering = false;
		}
		notifyAll();
	}

	/**
	 * The next packet in sequence order, or null when none is ready within waitMillis. After an
	 * underrun the buffer fills up to jitterBufferLength again before it hands out packets.
	 */
	public synchronized PacketBuffer dequeue() throws InterruptedException {
		long end = System.currentTimeMillis() + waitMillis;
		long left;
		while ((buffering || queue.isEmpty()) && (left = end - System.currentTimeMillis()) > 0) {
			wait(left);
		}
		if (buffering || queue.isEmpty()) {
			buffering = true;
			return null;
		}
		return queue.poll();
	}

	public synchronized boolean isUniqueSequence(int seq) {
		for (int i = 0; i < Math.min(recentCount, RECENT); i++) {
			if (recent[i] == seq) {
				return false;
			}
		}
		return true;
	}

	public synchronized void reset() {
		queue.clear();
		recentCount = 0;
		buffering = true;
		notifyAll();
	}
}
