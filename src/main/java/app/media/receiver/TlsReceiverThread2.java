/*
 * Runs a thread that reads media frames from an SslConnection and passes each one to
 * RtpReceiver.decodePacket as a DatagramPacket. Every frame is H header bytes, a two-byte
 * big-endian payload length and the payload, where H comes from the STUN info's
 * getRtpHeaderLength(). When the provider's mediaPadding is positive, the payload is led by a
 * 4-byte padding header. The thread starts paused with no connection and waits on its own monitor
 * until attach installs one and notifies it. After any failure other than a read timeout it pauses
 * until the next attach.
 */
package app.media.receiver;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import app.media.CallStatsHolder;
import app.media.RtpReceiver;
import app.tls.SslConnection;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public class TlsReceiverThread2 extends Thread {
   private SIPProvider provider;
   private CallStatsHolder handler;
   private RtpReceiver packetSink;
   private static int threadCount = 0;
   private volatile boolean running;
   public volatile boolean paused;
   volatile SslConnection connection = null;
   private int packetCount = 0;
   public int connectionId = -1;

   public TlsReceiverThread2(SIPProvider prov, CallStatsHolder han, RtpReceiver rtpSink, SslConnection ms) {
      // The pre-increment makes the first thread name end in _1.
      super("ReceiverThreadTLS_" + ++threadCount);
      this.connection = null;

      try {
         if (this.connection != null) {
            this.connection.setSoTimeout(60000);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.provider = prov;
      this.handler = han;
      this.packetSink = rtpSink;
      this.running = true;
      this.paused = true;
   }

   /**
    * Only sets paused and interrupts; running stays true and the connection stays open, so this
    * call does not end run.
    */
   public void stopReceiving() {
      this.paused = true;
      this.interrupt();
   }

   /**
    * Closes any previous connection, pauses 5 ms, and installs the new one with a 60 second read
    * timeout. It sets the id and resets the packet count before clearing paused and calling
    * notify() under the monitor that run waits on.
    */
   public void attach(SslConnection socket, int id) {
      if (this.connection != null) {
         try {
            this.connection.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.connection = null;
      }

      try {
         Thread.sleep(5L);
      } catch (Exception e) {
      }

      this.connection = socket;

      try {
         if (this.connection != null) {
            this.connection.setSoTimeout(60000);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.connectionId = id;
      this.packetCount = 0;
      this.paused = false;
      synchronized(this) {
         this.notify();
      }
   }

   private static boolean fits(byte[] buffer, int offset, int length) {
      return offset >= 0 && length >= 0 && offset <= buffer.length - length;
   }

    @Override
    public void run() {
      this.running = true;
      byte[] data = new byte[1600];
      byte[] inData = new byte[1600];

      DatagramPacket datagram = new DatagramPacket(data, data.length);
      while (this.running) {
         if (this.provider.mediaSuspended) {
            this.handler.onMediaSuspended();
            continue;
         }

         if (this.paused || this.connection == null || this.connection.isClosed()) {
            synchronized(this) {
               try {
                  // Rechecked while holding the monitor, so a notify from attach cannot slip in
                  // between the test and wait().
                  if (this.paused || this.connection == null || this.connection.isClosed()) {
                     this.wait();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               if (this.provider.mediaSuspended) {
                  continue;
               }
            }
         }

         try {
            if (this.connection == null || this.connection.isClosed()) {
               AppLogger.log.warn("Socket is null or closed waiting 5 ms");
               Thread.sleep(5L);
               continue;
            }

            int bytesRead;
            // The header bytes go straight into data at offset 0, and the payload is later
            // appended after them.
            for(bytesRead = 0; bytesRead < SIPProvider.getStunInfo().getRtpHeaderLength(); bytesRead += this.connection.read2(data, bytesRead, SIPProvider.getStunInfo().getRtpHeaderLength() - bytesRead)) {
            }

            byte[] readBytes = new byte[2];
            for(int start = 0; start < readBytes.length; start += this.connection.read2(readBytes, start, readBytes.length - start)) {
            }

            int packLen = (readBytes[0] & 255) << 8 | readBytes[1] & 255;

            int start;
            // Oversized frames are read off in chunks of at most 1600 bytes and dropped, which
            // keeps the stream aligned on frame boundaries.
            if (packLen > inData.length) {
               int n;
               for(start = 0; start < packLen && (n = this.connection.read2(inData, 0, Math.min(inData.length, packLen - start))) >= 0; start += n) {
               }

               continue;
            }

            for(start = 0; start < packLen; start += this.connection.read2(inData, start, packLen - start)) {
            }

            if (packLen > data.length) {
               continue;
            }

            // With padding, the payload starts at inData[4], and both the padding and the 4-byte
            // header are subtracted from packLen.
            if (this.provider.mediaPadding > 0) {
               if (packLen < 4) {
                  continue;
               }

               // 4-byte padding header; bytes 2-3 carry the padding length
               // Example: packLen 200 with padding 20 gives 200-20-4 = 176 payload bytes from
               // inData[4].
               packLen -= ((inData[2] & 255) << 8) + (inData[3] & 255);
               start = 4;
               packLen -= 4;
            } else {
               start = 0;
            }

            // A padding length larger than the frame makes packLen negative, which fits rejects.
            if (!fits(inData, start, packLen) || !fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
               continue;
            }

            System.arraycopy(inData, start, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
            ++this.packetCount;
            datagram.setData(data);
            // The datagram length is the H header bytes plus the payload.
            datagram.setLength(bytesRead + packLen);

            this.packetSink.decodePacket(datagram);
            continue;
         } catch (SocketTimeoutException e) {
            if (this.running) {
               continue;
            }
            break;
         } catch (ArrayIndexOutOfBoundsException e) {
            if (!this.running) {
               break;
            }
         } catch (Exception e) {
            e.printStackTrace();
            if (!this.running) {
               break;
            }
         }

         // Any other failure pauses the thread until attach supplies a new connection.
         this.paused = true;
      }

   }
}
