/*
 * Obscures a packet in place and partly reverses it. wrap moves the plain bytes forward past a
 * random-length header from HeaderBuilder, adding a repeating key and XORing with the header, then
 * hides the header length at two random positions inside the header, stores those positions in the
 * first two bytes and appends the four displaced header bytes after the payload. unwrap undoes the
 * key-and-header step once the header length is known. Methods return an end index, or -1.
 */
package com.elvalio.itelmobiledialer.protocol.builder;

import java.util.Random;

public class PacketCodec {
   
    static Random random = new Random();
    
    public static int wrap(byte[] buffer, int start, int plainLen, byte[] key){
        // The range is 5 to 254, so the length fits the two bytes written below and the header
        // always has at least three positions (2 to length-1) to hide them in.
        int virtualHeaderLen = random.nextInt(250)+5;
        
        // Index just past the encoded payload
        int payloadEnd = insertHeader(buffer, start, plainLen,
                key, HeaderBuilder.createHeader(virtualHeaderLen),
                virtualHeaderLen);
        
        // The four saved header bytes go after the payload, so they need room too.
        if(payloadEnd<=0 || payloadEnd+4>buffer.length){
            return -1;
        }
        
        byte wrapPos1 = (byte) ((random.nextInt(virtualHeaderLen-2)+2) & 0xFF);
        byte wrapPos2 = wrapPos1;
        
        for(int i=0; wrapPos1==wrapPos2 && i<100; i++){
            wrapPos2 = (byte) ((random.nextInt(virtualHeaderLen-2)+2) & 0xFF);
        }
        
        if(wrapPos1==wrapPos2){
            return -1;
        }
        
        // Keep the header bytes that are overwritten below after the payload
        buffer[payloadEnd+0] = buffer[start + 0];
        buffer[payloadEnd+1] = buffer[start + 1];
        buffer[payloadEnd+2] = buffer[start + (wrapPos1 & 0xFF)];
        buffer[payloadEnd+3] = buffer[start + (wrapPos2 & 0xFF)];
        
        buffer[start] = wrapPos1;
        buffer[start+1] = wrapPos2;
        
        buffer[start+(wrapPos1 & 0xFF)] = (byte) ((virtualHeaderLen >> 8) & 0xFF);
        buffer[start+(wrapPos2 & 0xFF)] = (byte) (virtualHeaderLen & 0xFF);
        
        // Bytes 0 and 1 are masked with bytes 2 and 3 as they stand after the length writes, so
        // XORing again with those bytes gives the positions back.
        buffer[start] ^= buffer[start+2];
        buffer[start+1] ^= buffer[start+3];
        
        // Example: start 0, plainLen 10 and a 20-byte header give payloadEnd 30; bytes 30..33 hold
        // the saved header bytes and 34 is returned.
        return payloadEnd+4;
    }
    
    /**
     * Reverses insertHeader: XORs with the header that precedes the data, then subtracts the
     * key; returns the index past the plain bytes, or -1.
     */
    public static int unwrap(byte[] buffer, int start, int end, int headerLen, byte[] key){
        if(buffer==null || key==null){
            return -1;
        }
        
        if(start<0 || end<=0 || headerLen<=0
                || start>=end || headerLen>=end || end+start>buffer.length){
            return -1;
        }
        
        // end counts from start, so the plain part is what follows the header: end 30 with
        // headerLen 20 gives 10 bytes.
        int plainLen = end-headerLen;
        
        try{
            byte[] copyHeader = new byte[headerLen];

            System.arraycopy(buffer, start, copyHeader, 0, headerLen);

            for(int i=0; i<plainLen; i++){
                buffer[start+i] = (byte) (buffer[start+headerLen+i] ^ (copyHeader[i%headerLen]));
                buffer[start+i] -= (byte) (key[i % key.length]);
            }
        } catch (Exception e) {
            return -1;
        }
        
        return start+plainLen;
    }
    
    static int insertHeader(byte[] buffer, int start, int len, byte[] key, byte[] header, int headerLen){
        if(buffer==null || key==null || header==null || headerLen>header.length){
            return -1;
        }
        
            if(start<0 || len<=0 || headerLen<=0
                || start+len+headerLen>buffer.length){
            return -1;
        }
        
        // Runs backwards because the target overlaps the source shifted forward; going forward
        // would overwrite plain bytes not yet read whenever len exceeds headerLen.
        for(int i=len-1; i>=0; i--){
            buffer[i+headerLen+start] = (byte) ((buffer[i+start] + key[i % key.length]) & 0xFF);
            buffer[i+headerLen+start] ^= header[i % headerLen];
        }
        
        for(int i=0; i<headerLen; i++){
            buffer[i+start] = header[i];
        }
        
        return headerLen+start+len; 
    }

    /** The big-endian 16-bit value at off. */
    public static int readValue(byte[] buffer, int off) {
        return ((buffer[off] & 0xFF) << 8) | (buffer[off + 1] & 0xFF);
    }
}
