/*
 * Packs and unpacks a 4-byte chunk header: four flag bits at the top of byte 0, an 18-bit length
 * in byte 0's low two bits plus bytes 1 and 2, and an 8-bit flow id in byte 3. encode is static
 * and returns new bytes, while decode fills this instance from a buffer.
 */
package com.bratefen.comboTCP.nio;

public class ChunkHeader 
{
	public static final int FIELD_LENGTH = 4;
	public static final int MAX_LENGTH = 262143;
	public static final int MAX_FLOWS = 256;
	public static final int MAX_FLOWID = 255;
	private int flowId;

	private int length;
	private boolean needOrderedDelivery;
	private boolean hasBeenFECd;
	private boolean isCompressed;
	private boolean isCommand;

	public int getFlowId()
	{
		return this.flowId;
	}

	public int getLength()
	{
		return this.length;
	}

	public boolean isNeedOrderedDelivery()
	{
		return this.needOrderedDelivery;
	}

	public boolean isHasBeenFECd()
	{
		return this.hasBeenFECd;
	}

	public boolean isCompressed()
	{
		return this.isCompressed;
	}

	public boolean isCommand()
	{
		return this.isCommand;
	}

	public static byte[] encode(int flowId, int length, boolean needOrderedDelivery, boolean hasBeenFECd, boolean isCompressed, boolean isCommand)
	{
		byte[] value = new byte[4];
		// Length must stay within MAX_LENGTH, because higher bits are ORed into byte 0 unmasked.
		// For example, 70000 (0x11170) gives low bits 1, then 0x11 and 0x70.
		value[0] = (byte)((needOrderedDelivery ? 1 : 0) << 7 | (hasBeenFECd ? 1 : 0) << 6 | (isCompressed ? 1 : 0) << 5 | (isCommand ? 1 : 0) << 4 | length >>> 16);
		value[1] = (byte)(length >>> 8);
		value[2] = (byte)(length);
		value[3] = (byte)flowId;
		return value;
	}

	public void decode(byte[] fieldArray, int offset)
	{
		this.needOrderedDelivery = ((fieldArray[offset] & 0xFF) >> 7 > 0);
		this.hasBeenFECd = (((fieldArray[offset] & 0xFF) >> 6 & 0x1) > 0);
		this.isCompressed =(((fieldArray[offset] & 0xFF) >> 5 & 0x1) > 0);
		this.isCommand =(((fieldArray[offset] & 0xFF) >> 4 & 0x1) > 0);
		this.length = ((fieldArray[offset] & 0x3) << 16) + ((fieldArray[(offset + 1)] & 0xFF) << 8) + (fieldArray[(offset + 2)] & 0xFF);
		this.flowId = (fieldArray[(offset + 3)] & 0xFF);
	}

}
