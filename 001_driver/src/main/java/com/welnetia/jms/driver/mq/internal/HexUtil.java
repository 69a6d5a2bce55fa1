/*
 * Decodes ASCII hex text held in a ByteBuffer into raw bytes, using a 128-entry digit table that
 * the static block fills once.
 */
package com.welnetia.jms.driver.mq.internal;

import java.nio.ByteBuffer;

public final class HexUtil
{
	private HexUtil()
	{
	}

	private static final byte[] FROM_HEX_DIGIT_TABLE = new byte[128];

	static
	{
		// Note: all array elements are 0
		//  except for the ones we set here
		FROM_HEX_DIGIT_TABLE['0'] = 0x00;
		FROM_HEX_DIGIT_TABLE['1'] = 0x01;
		FROM_HEX_DIGIT_TABLE['2'] = 0x02;
		FROM_HEX_DIGIT_TABLE['3'] = 0x03;
		FROM_HEX_DIGIT_TABLE['4'] = 0x04;
		FROM_HEX_DIGIT_TABLE['5'] = 0x05;
		FROM_HEX_DIGIT_TABLE['6'] = 0x06;
		FROM_HEX_DIGIT_TABLE['7'] = 0x07;
		FROM_HEX_DIGIT_TABLE['8'] = 0x08;
		FROM_HEX_DIGIT_TABLE['9'] = 0x09;
		FROM_HEX_DIGIT_TABLE['a'] = 0x0a;
		FROM_HEX_DIGIT_TABLE['A'] = 0x0a;
		FROM_HEX_DIGIT_TABLE['b'] = 0x0b;
		FROM_HEX_DIGIT_TABLE['B'] = 0x0b;
		FROM_HEX_DIGIT_TABLE['c'] = 0x0c;
		FROM_HEX_DIGIT_TABLE['C'] = 0x0c;
		FROM_HEX_DIGIT_TABLE['d'] = 0x0d;
		FROM_HEX_DIGIT_TABLE['D'] = 0x0d;
		FROM_HEX_DIGIT_TABLE['e'] = 0x0e;
		FROM_HEX_DIGIT_TABLE['E'] = 0x0e;
		FROM_HEX_DIGIT_TABLE['f'] = 0x0f;
		FROM_HEX_DIGIT_TABLE['F'] = 0x0f;
	}

	public static byte[] fromHexByteBuffer(ByteBuffer buffer, int startFrom)
	{
		int bytesToScan = buffer.remaining() - startFrom;
		// Two characters make one output byte: with 10 bytes remaining and startFrom 2, 8
		// characters are scanned and 4 bytes are produced.
		byte[] outputBuffer = new byte[bytesToScan >> 1];

		for (int i = 0; i < bytesToScan; i += 2)
		{
			// Reads use absolute indexes counted from the buffer's position, so the buffer's
			// position is never moved.
			int pos = i + startFrom + buffer.position();

			// The first digit becomes the high nibble: "3F" gives 0x03 << 4 = 0x30, ORed with
			// 0x0F, which is 0x3F.
			outputBuffer[i >> 1] =
				(byte)((FROM_HEX_DIGIT_TABLE[buffer.get(pos)] << 4) |
					(FROM_HEX_DIGIT_TABLE[buffer.get(pos + 1)]));
		}

		return outputBuffer;
	}
}
