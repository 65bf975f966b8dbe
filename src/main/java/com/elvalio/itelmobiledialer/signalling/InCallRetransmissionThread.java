package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public class InCallRetransmissionThread extends Thread
{
	public static enum State
	{
		INVITE, ACCEPT, DISCONNECT, INVITE_FT
	}

	private ByteArray pendingData = new ByteArray(2000);
	private ByteArray sendBuffer = new ByteArray(2000);

	private State state;
	private boolean running;
	private volatile int retryCount;

	private SIPProvider provider;

	public InCallRetransmissionThread(SIPProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * get initial data for the given State. retransmission thread will
	 * automatically start
	 */
	public void startRetransmission(ByteArray data, State state)
	{
		// Reset first so the run loop cannot treat new data as already exhausted.
		retryCount = 0;

		synchronized (this)
		{
			// A Thread can be started only once; the alive check avoids a second start().
			if (!isAlive())
			{
				running = true;
				start();
			}
		}

		synchronized (this)
		{
			// Set under the lock the run loop checks before it waits, so the wake-up is not lost.
			this.state = state;
			pendingData.copy(data);
			// Wakes the run loop from its indefinite wait so the new data is sent.
			notify();
		}
	}

	/**
	 * for a give state, if in call retransmission thread contains the current
	 * state, then discard all the data and set the thread to wait state.
	 */
	public void clearForState(State state)
	{
		if (this.state == state)
		{
			pendingData.reset();
			retryCount = 0;
		}
	}

	public void terminate()
	{
		running = false;
		interrupt();

		try
		{
			join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				// Sends up to six times (retryCount 0 to 5) before giving up.
				if (!pendingData.isEmpty() && retryCount <= 5)
				{
					sendBuffer.copy(pendingData);
					provider.sendPacket(provider.socket, sendBuffer, SIPProvider.serverAddress);
					retryCount++;
				}
				else
				{
					// retries exhausted without an answer
					if (retryCount > 5 && state != State.DISCONNECT)
					{
						// Not reported for DISCONNECT, which just goes idle.
						provider.onRetransmissionFailed();
					}

					synchronized (this)
					{
						if (pendingData.isEmpty() || retryCount > 5)
							wait();
					}

					continue;
				}

				if (StunProvider.getStunInfo().getCurrentSignalingExtension().startsWith("5"))
					synchronized (this)
					{
						// A signalling extension starting with "5" retries every 2 seconds,
						// DISCONNECT every 200 ms, otherwise every second.
						wait(2 * 1000);
					}
				else if (state == State.DISCONNECT)
				{

					synchronized (this)
					{
						wait(200);
					}
				}
				else
					synchronized (this)
					{
						wait(1000);
					}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
