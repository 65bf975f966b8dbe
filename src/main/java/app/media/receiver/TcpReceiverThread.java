/*
 * Runs a thread that reads length-framed media packets from a TCP socket and passes each one to
 * RtpReceiver.decodePacket as a DatagramPacket. The framing is chosen on every packet from the
 * STUN info's mediaEncodeExtension: "504", "505" and "507" each have their own layout, and any
 * other value uses a plain two-byte length frame, which "508" also Base64-decodes. Each branch
 * fills the reused data buffer with a header region of getRtpHeaderLength() bytes followed by the
 * payload. The thread starts paused with no socket and waits on its own monitor until attach
 * installs a socket and notifies it. stopReceiving ends the loop, and any failure other than a
 * read timeout pauses the thread until the next attach.
 */
package app.media.receiver;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.protocol.builder.StreamBuffer;
import com.elvalio.itelmobiledialer.protocol.builder.StreamReader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import dns.MediaReader;
import app.media.CallStatsHolder;
import app.media.RtpReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpReceiverThread extends Thread {
   private SIPProvider provider;
   private CallStatsHolder handler;
   private RtpReceiver packetSink;
   /**
    * Static counter used to number thread names; the post-increment makes the first name end in
    * _0.
    */
   private static int threadCount = 0;
   private volatile boolean running;
   /**
    * While this is true the run loop blocks in wait() on this object; attach clears it and calls
    * notify() to wake the loop.
    */
   public volatile boolean paused;
   public Socket socket = null;
   private int packetCount = 0;
   public int connectionId = -1;
   /**
    * One instance is kept for the life of the thread and is used only by the "505" branch of run.
    */
   StreamBuffer streamBuffer;

   public TcpReceiverThread(SIPProvider prov, CallStatsHolder han, RtpReceiver rtpSink, Socket socket) {
      super("ReceiverThreadTCP_" + threadCount++);
      this.socket = null;
      this.provider = prov;
      this.handler = han;
      this.packetSink = rtpSink;
      this.running = true;
      this.paused = true;
      this.streamBuffer = new StreamBuffer();
   }

   /**
    * Clearing running and interrupting breaks a wait() in run, and closing the socket makes a
    * blocked read throw, so the loop reaches a running check and exits.
    */
   public void stopReceiving() {
      this.running = false;
      this.interrupt();

      try {
         if (this.socket != null) {
            this.socket.close();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Closes any previous socket, pauses 5 ms, then installs the new one with a 60 second read
    * timeout. paused is cleared before notify() is called under the monitor, so the woken loop
    * sees it unpaused.
    */
   public void attach(Socket socket, int id) {
      if (this.socket != null) {
         try {
            this.socket.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.socket = null;
      }

      try {
         Thread.sleep(5L);
      } catch (Exception e) {
      }

      this.socket = socket;
      if (socket != null) {
         try {
            socket.setSoTimeout(60000);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.connectionId = id;
      this.paused = false;
      synchronized(this) {
         this.notify();
      }

      this.packetCount = 0;
   }

   /**
    * True only when offset..offset+length lies inside buffer. Comparing against buffer.length -
    * length avoids overflowing offset + length, and a negative length left by a large padding
    * value is rejected. Example: for 1600 bytes, offset 12 with length 1588 fits, but 1589 does
    * not.
    */
   private static boolean fits(byte[] buffer, int offset, int length) {
      return offset >= 0 && length >= 0 && offset <= buffer.length - length;
   }

    @Override
   public void run() {
      this.running = true;
      // inData holds the raw frame and data the rebuilt header plus payload. Both arrays, and the
      // datagram that wraps data, are reused for every packet.
      byte[] data = new byte[1600];
      byte[] inData = new byte[1600];

      DatagramPacket datagram = new DatagramPacket(data, data.length);
      while (this.running) {
         // While media is suspended the handler is called again on every pass, without waiting.
         if (this.provider.mediaSuspended) {
            this.handler.onMediaSuspended();
            continue;
         }

         if (this.paused || this.socket == null || this.socket.isClosed()) {
            synchronized(this) {
               try {
                  // Rechecked while holding the monitor, so a notify from attach cannot land
                  // between the test and wait() and be missed.
                  if (this.paused || this.socket == null || this.socket.isClosed()) {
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
            // Reached after a wake-up that left no usable socket, for example an interrupt; the
            // loop retries after 5 ms.
            if (this.socket == null || this.socket.isClosed()) {
               AppLogger.log.warn("Socket is null or closed waiting 5 ms");
               Thread.sleep(5L);
               continue;
            }

            int bytesRead = 0;
            int packLen;
            // A "504" frame holds H header bytes, then 6 extension bytes whose last two are a
            // big-endian padding length, then the payload and the padding. Example with H 12, 200
            // bytes read and padding 20: packLen = 200 - 20 - 6 = 174, made of 12 header bytes
            // plus 162 payload bytes copied from inData[18] to data[12].
            if (!SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("504")) {
               int readSize = StreamReader.readPacket(this.socket.getInputStream(), inData);
               // Requiring at least H + 6 bytes guarantees that the padding-length bytes at H+4
               // and H+5 were read.
               if (readSize < 6 || readSize < SIPProvider.getStunInfo().getRtpHeaderLength() + 6 || readSize > inData.length) {
                  continue;
               }

               packLen = readSize - (((inData[SIPProvider.getStunInfo().getRtpHeaderLength() + 4] & 255) << 8) + (inData[SIPProvider.getStunInfo().getRtpHeaderLength() + 5] & 255)) - 6;
               if (packLen < SIPProvider.getStunInfo().getRtpHeaderLength() || packLen > data.length) {
                  continue;
               }
               System.arraycopy(inData, 0, data, 0, SIPProvider.getStunInfo().getRtpHeaderLength());
               System.arraycopy(inData, SIPProvider.getStunInfo().getRtpHeaderLength() + 6, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen - SIPProvider.getStunInfo().getRtpHeaderLength());
            } else if (!SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("505")) {
               AppLogger.log.debug("SSH Receiving media data");
               packLen = this.streamBuffer.readPacket(this.socket.getInputStream(), inData);
               if (!fits(inData, 0, packLen)) {
                  continue;
               }

               if (this.provider.mediaPadding > 0) {
                  if (packLen < 4) {
                     continue;
                  }

                  // 4-byte padding header; bytes 2-3 carry the padding length
                  // Example: packLen 200 with padding 20 gives 200-20-4 = 176 payload bytes
                  // starting at inData[4].
                  packLen = packLen - (((inData[2] & 255) << 8) + (inData[3] & 255)) - 4;
                  if (!fits(inData, 4, packLen) || !fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
                     continue;
                  }

                  System.arraycopy(inData, 4, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
               } else {
                  if (!fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
                     continue;
                  }

                  System.arraycopy(inData, 0, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
               }
               bytesRead = SIPProvider.getStunInfo().getRtpHeaderLength();
            } else if (!SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("507")) {
               AppLogger.log.debug("MQTT Receiving media data");
               int readSize = MediaReader.readBytes(this.socket.getInputStream(), inData, 0);
               AppLogger.log.debug("MQTT readBytes media data packLen:  %s", readSize);
               if (readSize <= 0) {
                  AppLogger.log.debug("MQTT empty media packet received");
                  continue;
               }

               int start = SIPProvider.getStunInfo().getRtpHeaderLength();
               packLen = (inData[start] & 255) << 8 | inData[start + 1] & 255;
               AppLogger.log.debug("MQTT first2Bytes media data packLen:  %s", packLen);
               if (this.provider.mediaPadding > 0) {
                  packLen = packLen - ((inData[start + 5] & 255) | (inData[start + 4] & 255) << 8) - 4;
                  if (!fits(inData, start + 6, packLen) || !fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
                     continue;
                  }

                  System.arraycopy(inData, start + 6, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
               } else {
                  if (!fits(inData, start + 2, packLen) || !fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
                     continue;
                  }

                  System.arraycopy(inData, start + 2, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
               }
               bytesRead = start;
            } else {
               for(bytesRead = 0; bytesRead < SIPProvider.getStunInfo().getRtpHeaderLength() && this.socket.getInputStream().available() >= 0; bytesRead += this.socket.getInputStream().read(data, bytesRead, SIPProvider.getStunInfo().getRtpHeaderLength() - bytesRead)) {
               }

               byte[] readBytes = new byte[2];
               for(int start = 0; start < readBytes.length; start += this.socket.getInputStream().read(readBytes, start, readBytes.length - start)) {
               }

               packLen = (readBytes[0] & 255) << 8 | readBytes[1] & 255;
               // An oversized frame is read off in chunks of at most 1600 bytes and dropped, so
               // the next read starts at a frame boundary; for example, length 2000 is consumed as
               // 1600 bytes and then 400.
               if (packLen > inData.length) {
                  for(int start = 0, n; start < packLen && (n = this.socket.getInputStream().read(inData, 0, Math.min(inData.length, packLen - start))) >= 0; start += n) {
                  }

                  continue;
               }

               for(int start = 0; start < packLen && this.socket.getInputStream().available() >= 0; start += this.socket.getInputStream().read(inData, start, packLen - start)) {
               }

               // The Base64 text is decoded in place and packLen becomes the decoded length before
               // the padding header is parsed.
               if (!SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("508")) {
                  packLen = Base64Codec.base64Decode(inData, 0, packLen);
               }

               if (this.provider.mediaPadding > 0) {
                  if (packLen < 4) {
                     continue;
                  }

                  packLen = packLen - (((inData[2] & 255) << 8) + (inData[3] & 255)) - 4;
                  if (!fits(inData, 4, packLen) || !fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
                     continue;
                  }

                  System.arraycopy(inData, 4, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
               } else {
                  if (!fits(inData, 0, packLen) || !fits(data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen)) {
                     continue;
                  }

                  System.arraycopy(inData, 0, data, SIPProvider.getStunInfo().getRtpHeaderLength(), packLen);
               }
            }

            // The datagram length is the header count plus the payload length; bytesRead stays 0
            // on the "504" branch, whose packLen already counts the header.
            if (packLen > data.length) {
               continue;
            }

            // Counts packets delivered since the last attach.
            ++this.packetCount;
            // setData resets the length to the whole array, so setLength must follow it.
            datagram.setData(data);
            datagram.setLength(bytesRead + packLen);
            // The next packet overwrites the same datagram and buffer, so their contents hold only
            // for the duration of this call.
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

         // Reached after any failure other than a timeout; the next pass waits until attach
         // supplies a new socket.
         this.paused = true;
      }

   }
}
