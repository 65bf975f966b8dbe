package com.elvalio.itelmobiledialer.util;

/**
 * Utility methods for base64 encoding and decoding. The methods are selfcontained, meaning that they do not rely on external classes.
 * 
 */
public class Base64Codec {

	/**
	 * Index 64 is '=', so a padding character maps to 64 and the decoder's "< 64" checks skip it.
	 */
	static final String BASE_64_TABLE="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	/**
	 * Decodes Base64 data
	 * @param dataBuffer buffer containing the base64 data
	 * @param startPos start position of the base64 data in the buffer
	 * @param dataLen length of the base64 data in the buffer
	 * @return number of bytes decoded
	 */
	public static int base64Decode(byte[] dataBuffer, int startPos, int dataLen){
		String input_string=new String(dataBuffer, startPos, dataLen);

		// Only whole 4-character groups are accepted; other lengths throw.
		if( (input_string.length()%4) != 0)
			throw new IllegalArgumentException("Invalid base64 input");

		// Four chars decode to three bytes, minus one per padding char; "QQ==" decodes to 1 byte.
		int decodedLen= (input_string.length()*3)/4;

		int paddingLen= input_string.indexOf('=');
		if(paddingLen>0){
			paddingLen= input_string.length()-paddingLen;
			decodedLen-=paddingLen;
		}
		byte[] decodedBuffer=new byte[decodedLen];
		char[] input_chars= input_string.toCharArray();
		int[] indexes=new int[4];
		for(int inPos=0, outPos=0;inPos<input_chars.length;){
			indexes[0]= BASE_64_TABLE.indexOf(input_chars[inPos++]);
			indexes[1]= BASE_64_TABLE.indexOf(input_chars[inPos++]);
			indexes[2]= BASE_64_TABLE.indexOf(input_chars[inPos++]);
			indexes[3]= BASE_64_TABLE.indexOf(input_chars[inPos++]);

			decodedBuffer[outPos++]= (byte)((indexes[0]<<2) | (indexes[1]>>4));
			if(indexes[2]<64){
				decodedBuffer[outPos++]= (byte)((indexes[1]<<4)| (indexes[2]>>2));
				if(indexes[3]<64){
					decodedBuffer[outPos++]= (byte)((indexes[2]<<6) | indexes[3]);
				}
			}
		}

		// Decodes in place, overwriting the start of the input region; decoded data is always
		// shorter than the encoded text.
		System.arraycopy(decodedBuffer, 0, dataBuffer, startPos, decodedLen);

		return decodedLen;
	}
	/**
	 * Encodes binarydata into base64
	 * @param inputBuffer buffer containing the data to be encoded
	 * @param dataLen length of the data to encode
	 * @param bufOffset offset from the beginning of the buffer where the data to encode starts
	 * @return the number of bytes the base64 version of the input occupies
	 */
	public static int base64Encode(byte[] inputBuffer, int bufOffset, int dataLen){
		// Each 3-byte group yields 4 characters, and a partial final group is padded with '=' up
		// to 4.
		StringBuilder enc_str=new StringBuilder(((dataLen*4)/3));

		for(int i=0;i<dataLen;i+=3){
			enc_str.append(BASE_64_TABLE.charAt( (inputBuffer[i+bufOffset]&0xfc)>>2));
			enc_str.append(BASE_64_TABLE.charAt(((inputBuffer[i+bufOffset]&3)<<4)|((i+1)<dataLen?((inputBuffer[i+bufOffset+1]&0xf0)>>4):0)));
			enc_str.append((i+1)<dataLen?BASE_64_TABLE.charAt(((inputBuffer[i+bufOffset+1]&0xf)<<2)|((i+2)<dataLen?((inputBuffer[i+bufOffset+2]&0xc0)>>6):0)):'=');
			enc_str.append((i+2)<dataLen?BASE_64_TABLE.charAt(inputBuffer[i+bufOffset+2]&0x3f):'=');
		}

		byte[] dataBytes=enc_str.toString().getBytes();
		// Writes the encoded text back over the input region; the buffer needs room for about 4/3
		// of dataLen, rounded up to a multiple of 4, from bufOffset.
		System.arraycopy(dataBytes, 0, inputBuffer, bufOffset, dataBytes.length);

		return dataBytes.length;
	}

	public static int base64EncodeTo(byte[] inputBuffer, int bufOffset, int bufTo, int dataLen){

		StringBuilder enc_str=new StringBuilder(((dataLen*4)/3));

		for(int i=0;i<dataLen;i+=3){
			enc_str.append(BASE_64_TABLE.charAt( (inputBuffer[i+bufOffset]&0xfc)>>2));
			enc_str.append(BASE_64_TABLE.charAt(((inputBuffer[i+bufOffset]&3)<<4)|((i+1)<dataLen?((inputBuffer[i+bufOffset+1]&0xf0)>>4):0)));
			enc_str.append((i+1)<dataLen?BASE_64_TABLE.charAt(((inputBuffer[i+bufOffset+1]&0xf)<<2)|((i+2)<dataLen?((inputBuffer[i+bufOffset+2]&0xc0)>>6):0)):'=');
			enc_str.append((i+2)<dataLen?BASE_64_TABLE.charAt(inputBuffer[i+bufOffset+2]&0x3f):'=');
		}

		byte[] dataBytes=enc_str.toString().getBytes();
		// Same as base64Encode, but the output goes to bufTo; if bufTo overlaps the source range,
		// encoding has already finished so the input is not corrupted mid-read.
		System.arraycopy(dataBytes, 0, inputBuffer, bufTo, dataBytes.length);

		return dataBytes.length;
	}

	public static byte[] base64EncodeBytes(byte[] data){
		StringBuilder enc_str = new StringBuilder(((data.length*4)/3));


        for(int i=0;i<data.length;i+=3){
        	enc_str.append(BASE_64_TABLE.charAt( (data[i]&0xfc)>>2));
        	enc_str.append(BASE_64_TABLE.charAt(((data[i]&3)<<4)|((i+1)<data.length?((data[i+1]&0xf0)>>4):0)));
        	enc_str.append((i+1)<data.length?BASE_64_TABLE.charAt(((data[i+1]&0xf)<<2)|((i+2)<data.length?((data[i+2]&0xc0)>>6):0)):'=');
        	enc_str.append((i+2)<data.length?BASE_64_TABLE.charAt(data[i+2]&0x3f):'=');
        }


		return enc_str.toString().getBytes();
	}
}
