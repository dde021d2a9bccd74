/*
 * Drives tag reads and writes over a reader service in raw mode. Each public call drains stale
 * input, switches raw mode on, sends one framed command through rawWrite, parses the reply and
 * switches raw mode off again. Reply bytes arrive through onReceivedData, which appends them under
 * the object's lock to a FIFO byte array. The private read method polls that FIFO in 200 ms steps
 * until it holds enough bytes or a timeout passes, then takes what is there. Outgoing frames start
 * with 0xDE, then a two-byte big-endian count of the bytes after it, then a command byte: 0x81 for
 * reads and 0x82 for writes.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

public class RfidTool {
	/**
	 * ReadAny returns 0 when no known tag is found, the same value as this constant. Passed to
	 * ReadTagData, 0 matches no branch, so the result is -1.
	 */
	public final static int TAG_NOT_SUPPORTED		= 0;
	/**
	 * Selects tag detection in ReadTagData only; WriteTagData rejects it with -1.
	 */
	public final static int TAG_ANY					= 1;
	/**
	 * Values 2 to 13 select the tag in ReadTagData and WriteTagData and are also what ReadAny
	 * returns for a detected tag. ReadAny maps the reader's type codes onto them; for example,
	 * reader code 0x0B becomes TAG_IT_HFIPLUSINLAY (8).
	 */
	public final static int TAG_MIFARE_ULTRALIGHT	= 2;
	public final static int TAG_MIFARE_1K			= 3;
	public final static int TAG_MIFARE_4K			= 4;
	public final static int TAG_ICODE_SLI			= 5;
	public final static int TAG_ICODE_SLIL			= 6;
	public final static int TAG_ICODE_SLIS			= 7;
	public final static int TAG_IT_HFIPLUSINLAY		= 8;
	public final static int TAG_IT_HFIPLUSCHIP		= 9;
	public final static int TAG_IT_HFISTD			= 10;
	public final static int TAG_IT_HFIPRO			= 11;
	public final static int TAG_LRI64				= 12;
	public final static int TAG_LRI2K				= 13;

	/**
	 * Sizes both the receive FIFO and the scratch array. The largest frame built is 11 + 256
	 * bytes, and the largest reply offset reached is 320 + 64 in the HFi+ reads.
	 */
	private final static int INPUTARRAYSIZE = (3600);
	/**
	 * FIFO of bytes received from the reader, valid from index 0 to bufferedDataSize - 1.
	 * onReceivedData appends at the end and read removes from the front, both while holding the
	 * object's lock.
	 */
	private final byte[] intBuffer = new byte[INPUTARRAYSIZE];
	/**
	 * Scratch array for every outgoing command frame and for reply parsing. Each Read* method
	 * overwrites it from index 0, so its contents last only until the next call.
	 */
	private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
	/**
	 * Number of valid bytes at the front of intBuffer, kept between 0 and INPUTARRAYSIZE by
	 * putBytes.
	 */
	private int bufferedDataSize = 0;
	/**
	 * Reader service used to toggle raw mode and to send frames; a RemoteException from it is
	 * turned into a negative return code.
	 */
	private IObsaraReaderService obsaraService;

	/**
	 * read sees a reply only after onReceivedData has been fed the reader's bytes, so the owner of
	 * this object has to route incoming data to it.
	 */
	public RfidTool(IObsaraReaderService obsaraService) {
		this.obsaraService = obsaraService;
	}

	/**
	 * Reads a tag.
	 * @param tagType		Type of the tag to read.
	 * @param startBlock	First block to read (applies to the Mifare/ICode tag family).
	 * @param endBlock		Last block to read (applies to the Mifare/ICode tag family).
	 * 						If different from -1, endBlock must be greater than or equal to startBlock.
	 * 						If -1, the tag memory is read up to its last block.
	 * @param data			out, points to the buffer which will receive the tag data.
	 * 						data[0] = UID length, so 0x02 means 2 bytes of UID,
	 * 						data[1] -> data[data[0]] = tag UID,
	 * 						data[1 + data[0]] -> ... = tag data, read from startBlock to endBlock
	 * 						(only the UID part is filled for TAG_ANY).
	 * @return				For TAG_ANY: the type of the tag found (one of the TAG_ constants), 0 if none.
	 * 						For the other types: 0 on success, <0 in case of reader failure.
	 * 						-100 / -101 if the raw mode could not be switched on / off.
	 */
	public int ReadTagData(int tagType, byte startBlock, byte endBlock, byte[] data) {
		// The dispatcher's result is returned only if raw mode switches off cleanly; a failed
		// switch-off returns -101 instead.
		int res;

		/* Clear internal buffer */
		while (read(tempBuffer, 0, 100, 300) > 0)
			;

		// The drain above calls read with a 300 ms timeout until it returns -1, meaning nothing
		// arrived for that long. It can use tempBuffer because no frame is built yet, and this
		// loop then zeroes what the drain left there.
		for (int i = 0; i < INPUTARRAYSIZE; i++)
			tempBuffer[i] = 0;

		try {
			// Failing to enter raw mode returns -100 before any frame is sent, and raw mode is not
			// switched back off.
			obsaraService.setRawMode(true);
		} catch (RemoteException e1) {
			return -100;
		}

		// -1 stays the result for TAG_NOT_SUPPORTED or any value outside 1 to 13. ReadAny itself
		// returns 0, not a negative code, when it fails.
		res = -1;

		if (tagType == TAG_ANY)
			res = ReadAny(data);
		else if (tagType == TAG_MIFARE_ULTRALIGHT)
			res = ReadMifareUltralight(startBlock, endBlock, data);
		else if (tagType == TAG_MIFARE_1K)
			res = ReadMifare1K(startBlock, endBlock, data);
		else if (tagType == TAG_MIFARE_4K)
			res = ReadMifare4K(startBlock, endBlock, data);
		else if (tagType == TAG_ICODE_SLI)
			res = ReadICodeSli(startBlock, endBlock, data);
		else if (tagType == TAG_ICODE_SLIL)
			res = ReadICodeSlil(startBlock, endBlock, data);
		else if (tagType == TAG_ICODE_SLIS)
			res = ReadICodeSlis(startBlock, endBlock, data);
		else if (tagType == TAG_IT_HFIPLUSINLAY)
			res = ReadHfiPlusInlay(startBlock, endBlock, data);
		else if (tagType == TAG_IT_HFIPLUSCHIP)
			res = ReadHfiPlusChip(startBlock, endBlock, data);
		else if (tagType == TAG_IT_HFISTD)
			res = ReadHfiStd(startBlock, endBlock, data);
		else if (tagType == TAG_IT_HFIPRO)
			res = ReadHfiPro(startBlock, endBlock, data);
		else if (tagType == TAG_LRI64)
			res = ReadLri64(startBlock, endBlock, data);
		else if (tagType == TAG_LRI2K)
			res = ReadLri2K(startBlock, endBlock, data);

		try {
			// Raw mode is switched off even after a failed read. A RemoteException here returns
			// -101 and discards res, even a successful result or a detected tag type.
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			return -101;
		}

		return res;
	}

	/**
	 * Writes data to a tag.
	 * @param tagType	Type of the tag to write.
	 * @param startBlock	First block to write (applies to the Mifare/ICode tag family).
	 * @param dataLength	Length of data to write
	 * @param data		Data to write
	 * @return			0 if successfully written, -2 bad parameter (data, data + startBlock too large),
	 * 					 -1 tag type not taken into account,
	 * 					-3 tag data writing failed (or writing interruption),
	 * 					-100 / -101 if the raw mode could not be switched on / off.
	 */
	public int WriteTagData(int tagType, byte startBlock, int dataLength, byte[] data) {
		// Caps every payload at 256 bytes before any per-type check. A Mifare 4K write is
		// therefore limited to 256 bytes, although its own check below would allow up to 3456.
		if (dataLength > 256)
			return -2;

		/* Clear temp buffer */
		for (int i = 0; i < INPUTARRAYSIZE; i++)
			tempBuffer[i] = 0;

		// Each branch checks that the write fits the tag, then sets header bytes 4, 5 and 7. Byte
		// 5 is 0x01 for the Mifare types and 0x04 for the others, and byte 7 is the type code
		// ReadAny receives for that tag. Ultralight has 16 blocks of 4 bytes, so startBlock 10
		// with 30 bytes gives 40 + 30 = 70 > 64 and fails with -2.
		if (tagType == TAG_MIFARE_ULTRALIGHT) {
			if ((startBlock > 15) || ((startBlock * 4 + dataLength) > 64))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x01;
			tempBuffer[7] = 0x01;
		} else if (tagType == TAG_MIFARE_1K) {
			// Here startBlock counts sectors of 3 blocks of 16 bytes each; 16 sectors of 48 bytes
			// make 768.
			if ((startBlock > 15) || ((startBlock * 48 + dataLength) > 768))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x01;
			tempBuffer[7] = 0x02;
		} else if (tagType == TAG_MIFARE_4K) {
			// startBlock counts sectors, and the loop sums the bytes in front of it: 48 for each
			// of sectors 0 to 31 and 240 for each later one. startBlock 34 gives 32 * 48 + 2 * 240
			// = 1536 + 480 = 2016.
			int totalSectorsLength = 0, i;

			if (startBlock > 39)
				return -2;

			for (i = 0; i < startBlock; i++) {
				totalSectorsLength += (i < 32) ? (3 * 16) : (15 * 16);
			}

			// 3456 is the whole user area: 32 * 48 + 8 * 240 = 1536 + 1920.
			if ((totalSectorsLength + dataLength) > 3456)
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x01;
			tempBuffer[7] = 0x03;
		} else if (tagType == TAG_ICODE_SLI) {
			// 28 blocks of 4 bytes give 112 bytes.
			if ((startBlock > 27) || ((startBlock * 4 + dataLength) > 112))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x07;
		} else if (tagType == TAG_ICODE_SLIL) {
			// 8 blocks of 4 bytes give 32 bytes.
			if ((startBlock > 7) || ((startBlock * 4 + dataLength) > 32))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x08;
		} else if (tagType == TAG_ICODE_SLIS) {
			// 40 blocks of 4 bytes give 160 bytes.
			if ((startBlock > 39) || ((startBlock * 4 + dataLength) > 160))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x09;
		} else if (tagType == TAG_IT_HFIPLUSINLAY) {
			// Both HFi+ kinds have 64 blocks of 4 bytes, 256 bytes in all.
			if ((startBlock > 63) || ((startBlock * 4 + dataLength) > 256))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x0B;
		} else if (tagType == TAG_IT_HFIPLUSCHIP) {
			if ((startBlock > 63) || ((startBlock * 4 + dataLength) > 256))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x0C;
		} else if (tagType == TAG_IT_HFISTD) {
			// 11 blocks of 4 bytes give 44 bytes.
			if ((startBlock > 10) || ((startBlock * 4 + dataLength) > 44))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x0D;
		} else if (tagType == TAG_IT_HFIPRO) {
			// 12 blocks of 4 bytes give 48 bytes.
			if ((startBlock > 11) || ((startBlock * 4 + dataLength) > 48))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x0E;
		} else if (tagType == TAG_LRI64) {
			// LRI64 blocks hold one byte each, so startBlock and dataLength add directly: 14 bytes
			// in all.
			if ((startBlock > 13) || ((startBlock + dataLength) > 14))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x10;
		} else if (tagType == TAG_LRI2K) {
			// 64 blocks of 4 bytes give 256 bytes.
			if ((startBlock > 63) || ((startBlock * 4 + dataLength) > 256))
				return -2;

			tempBuffer[4] = 0x00;
			tempBuffer[5] = 0x04;
			tempBuffer[7] = 0x14;
		} else
			return -1;

		/* Prepare the command */
		tempBuffer[0] = (byte) 0xDE;
		// The length field counts every byte after itself: the command byte, bytes 4 to 10 and the
		// payload, so 8 + dataLength, big-endian. dataLength 20 gives 28, sent as 0x00 0x1C; with
		// dataLength at most 256, the high byte is at most 1.
		tempBuffer[1] = (byte) ((8 + dataLength) / 256);
		tempBuffer[2] = (byte) ((8 + dataLength) % 256);
		// (byte) -126 is 0x82, the write command byte; the reads send 0x81.
		tempBuffer[3] = (byte) -126;
		tempBuffer[6] = 0x00;
		// Bytes 9 and 10 carry the payload length big-endian, and the payload starts at 11, so the
		// frame is 11 + dataLength bytes long.
		tempBuffer[8] = startBlock;
		tempBuffer[9] = (byte) (dataLength / 256);
		tempBuffer[10] = (byte) (dataLength % 256);
		// data must hold at least dataLength bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(data, 0, tempBuffer, 11, dataLength);

		/* Flush pending received data */
		while (read(new byte[100], 0, 100, 100) > 0)
			;

		// The flush above drains into a fresh 100-byte array, not tempBuffer, because tempBuffer
		// already holds the built frame. Each pass waits up to 100 ms.
		try {
			obsaraService.setRawMode(true);
		} catch (RemoteException e) {
			return -100;
		}

		int res;

		// Success needs a write that returns no negative value, then exactly the 5-byte reply DE
		// 00 02 82 01 within 30 s. A short or different reply, or a timeout, gives -3, and any
		// unread bytes stay in the FIFO until the next call drains it.
		if ((write(tempBuffer, 11 + dataLength) < 0) ||  (read(tempBuffer, 0, 5, 30000) != 5) || (tempBuffer[0] != (byte) 0xDE) || (tempBuffer[1] != 0x00)
		||   (tempBuffer[2] != 0x02) || (tempBuffer[3] != (byte) -126) || (tempBuffer[4] != 0x01)) {
			res = -3;
		} else
			res = 0;

		try {
			// As in ReadTagData, failing to leave raw mode returns -101 and hides res.
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			return -101;
		}

		return res;
	}

	/**
	 * Detects which tag is present and returns its TAG_ constant, or 0 on any failure. It sends
	 * the read command with type byte 0 and parses the reply header, the UID and the type code. On
	 * success, data receives only the UID length byte and the UID.
	 */
	private int ReadAny(byte[] data) {
		byte uidLength = 0;
		int res = 2;

		// The read request is 0xDE, length 7 (the command byte plus six more), 0x81, then six
		// bytes. In the per-type reads those six carry the family at byte 5, the type code at byte
		// 7 and a block range at bytes 8 and 9; here all are zero.
		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x00;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x00;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0x00;
		// The reply header is read into tempBuffer[80..82] so it survives the UID being read from
		// index 1 onward; bytes 80 and 81 are checked again after the UID.
		if (write(tempBuffer, 10) < 0)
			res = -2;
		else if (read(tempBuffer, 80, 3, 5000) != 3) {
			res = -3;
		} else if (tempBuffer[80] != 0x00 || (tempBuffer[81] != 0x01 && tempBuffer[81] != 0x04)) {
			res = -4;
		} else {
			// tempBuffer[0] takes the UID length, so indices 0 to uidLength already have the
			// layout ReadTagData documents for data, and a single arraycopy fills data on success.
			uidLength = tempBuffer[80 + 2];
			tempBuffer[0] = uidLength;
			if (uidLength < 0 || 1 + uidLength > data.length)
				res = -5;
			else if (read(tempBuffer, 1, uidLength, 30000) != uidLength)
				res = -5;
			else if (read(tempBuffer, 1 + uidLength, 1, 30000) != 1)
				res = -6;
			else if (tempBuffer[80] == 0x00 && tempBuffer[81] == 0x01) {
				//	Non ISO 15693 tag
				if (tempBuffer[1 + uidLength] == 0x01) { // MIFARE ULTRALIGHT
					// The bytes after the type code are read only to take them out of the FIFO,
					// and their counts are not checked: 10 here, 59 for 1K and 4K, and 7 for
					// LRI64.
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 2;
				} else if (tempBuffer[1 + uidLength] == 0x02) { // MIFARE 1K
					read(tempBuffer, 1 + uidLength + 1, 59, 5000);
					res = 3;
				} else if (tempBuffer[1 + uidLength] == 0x03) { // MIFARE 4K
					read(tempBuffer, 1 + uidLength + 1, 59, 5000);
					res = 4;
				} else
					res = -7;
			} else if (tempBuffer[80] == 0x00 && tempBuffer[81] == 0x04) {
				//	ISO 15693 tag
				if (tempBuffer[1 + uidLength] == 0x07) { //	ICode SLI
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 5;
				} else if (tempBuffer[1 + uidLength] == 0x08) { //	ICode SLIL
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 6;
				} else if (tempBuffer[1 + uidLength] == 0x09) { //	ICode SLIS
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 7;
				} else if (tempBuffer[1 + uidLength] == 0x0B) { //	HFi+ Inlay
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 8;
				} else if (tempBuffer[1 + uidLength] == 0x0C) { //	HFi+ Chip
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 9;
				} else if (tempBuffer[1 + uidLength] == 0x0D) { //	HFi Standard
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 10;
				} else if (tempBuffer[1 + uidLength] == 0x0E) { //	HFi Pro
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 11;
				} else if (tempBuffer[1 + uidLength] == 0x10) { // LRI64
					read(tempBuffer, 1 + uidLength + 1, 7, 5000);
					res = 12;
				} else if (tempBuffer[1 + uidLength] == 0x14) { // LRI2K
					read(tempBuffer, 1 + uidLength + 1, 10, 5000);
					res = 13;
				} else
					res = -8;
			} else
				res = -9;
		}

		// On failure, one more read takes up to 100 bytes, waiting up to 5 s, to clear the rest of
		// the reply. On success, 1 + uidLength bytes are copied, so a 7-byte UID copies 8.
		if (res > 0)
			System.arraycopy(tempBuffer, 0, data, 0, 1 + uidLength);
		else
			read(tempBuffer, 0, 100, 5000);

		// The negative codes above stay internal; the caller sees 0 for every failure, the same
		// value as TAG_NOT_SUPPORTED.
		return res > 0 ? res : 0;
	}

	/**
	 * Checks the range against 0 to 15, with -1 meaning up to 15. It sends startBlock with a fixed
	 * last block of 15, then copies the returned 4-byte blocks in order into data after the UID.
	 * An endBlock below startBlock copies nothing and still returns 0.
	 */
	private int ReadMifareUltralight(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 15) || ((endBlock > 15) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 15;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x00;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x01;
		tempBuffer[8] = startBlock;
		tempBuffer[9] = 0x0F;

		if (write(tempBuffer, 10) < 0)
			return -2;

		// The reply starts with 0x00, the family byte 0x01 and the UID length. The UID goes
		// straight into data[1..], and the byte after it must be the type code 0x01.
		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x01)
			return -3;

		byte uidLength = tempBuffer[2];

		// A negative length, or a UID that would not fit in data, gives -4 before data is written.
		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x01)
			return -5;

		// A DE 00 02 81 00 reply here means no block data follows
		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 75, 30000) <= 0)
			return -7;

		// Each block takes 5 bytes in the reply, with its 4 data bytes after one leading byte, and
		// record k goes to data slot k. startBlock 2 and endBlock 5 copy the records at 1, 6, 11
		// and 16 to offsets 1 + uidLength + 0, 4, 8 and 12.
		for (byte block = 0; block <= (endBlock - startBlock); block++)
			System.arraycopy(tempBuffer, 1 + block * 5, data, 1 + uidLength + block * 4, 4);

		// Takes one more chunk of up to 5 bytes from the end of the reply, waiting up to 5 s; its
		// content is not checked.
		read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Reads sectors startBlock to endBlock (0 to 15, with -1 meaning 15), each 3 blocks of 16
	 * bytes. The range is sent to the reader, and 48 bytes per sector are copied into data after
	 * the UID.
	 */
	private int ReadMifare1K(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 15) || ((endBlock > 15) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 15;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x00;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x02;
		tempBuffer[8] = startBlock;
		tempBuffer[9] = endBlock;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x01)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x02)
			return -5;

		int res = 0;

		// Each sector arrives as a 5-byte head followed by 49 more bytes. A failure breaks the
		// loop, keeps the sectors already copied and returns -6 or -7.
		for (byte block = 0; block <= (endBlock - startBlock); block++) {
			if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00)) {
				res = -6;
				break;
			} else if (read(tempBuffer, 5, 49, 1000) != 49) {
				res = -7;
				break;
			}

			// Blocks sit 18 bytes apart starting at offset 2, so i = 0, 1, 2 copy from 2, 20 and
			// 38. Sector k of the range lands at 1 + uidLength + k * 48.
			for (int i = 0; i < 3; i++)
				System.arraycopy(tempBuffer, 1 + 1 + i * 18, data, 1 + uidLength + block * (3 * 16) + i * 16, 16);
		}

		// This read also runs after a break, taking up to 5 more bytes.
		read(tempBuffer, 0, 5, 5000);

		return res;
	}

	/**
	 * Reads sectors startBlock to endBlock within 0 to 39. Sectors 0 to 31 return 3 blocks and
	 * later ones 15, so the range is split into two counts and read in two loops that pack the
	 * results back to back in data.
	 */
	private int ReadMifare4K(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 39) || ((endBlock > 39) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 39;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		// <data-len>
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;

		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x00;
		tempBuffer[6] = (byte) 0x00;
		// subcmd=MIFARE 4K
		tempBuffer[7] = (byte) 0x03;

		tempBuffer[8] = startBlock;
		tempBuffer[9] = endBlock;

		// firstBlockToRead counts the 3-block sectors from startBlock up to endBlock or 31,
		// whichever is lower, and
		// lastBlockToRead counts the 15-block sectors from 32 (or from startBlock) up to endBlock.
		// Example: startBlock 30 and endBlock 35 give 2 and 4; startBlock 34 and endBlock 36 give
		// 0 and 5 - 2 = 3.
		int firstBlockToRead = (startBlock < 32) ? Math.min(endBlock, 31) + 1 - startBlock : 0;
		int lastBlockToRead = 0;
		if (endBlock > 31) {
			lastBlockToRead = endBlock != 39 ? endBlock - 31 : 8;
			if (startBlock > 32)
				lastBlockToRead -= startBlock - 32;
		}

		if (write(tempBuffer, 10) < 0) {
			return -2;
		}

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x01)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x03)
			return -5;

		int res = 0;

		// Sectors below 32 hold 3 blocks of 16 bytes each
		for (byte block = 0; block < firstBlockToRead; block++) {
			if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00)) {
				res = -6;
				break;
			} else if (read(tempBuffer, 5, 49, 1000) != 49) {
				res = -7;
				break;
			}

			// Same 18-byte stride and 48-byte output step as the 1K read.
			for (int i = 0; i < 3; i++)
				System.arraycopy(tempBuffer, 1 + 1 + i * 18, data, 1 + uidLength + block * (3 * 16) + i * 16, 16);
		}

		// Then the sectors from 32 on, if any
		for (byte block = 0; block < lastBlockToRead; block++) {
			// Large sectors arrive as a 5-byte head plus 265 bytes, 270 in all, with 3 s allowed
			// for the rest. Failures here return -8 or -9, distinct from the small-sector codes.
			if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00)) {
				res = -8;
				break;
			} else if (read(tempBuffer, 5, 265, 3000) != 265) {
				res = -9;
				break;
			}

			// Large sector k lands after all the small ones, at 1 + uidLength + firstBlockToRead *
			// 48 + k * 240. Its last block is read from 2 + 14 * 18 = 254 up to 269.
			for (int i = 0; i < 15; i++) // Take care that there are 15 blocks per sector here
				System.arraycopy(tempBuffer, 1 + 1 + i * 18, data, 1 + uidLength + firstBlockToRead * (3 * 16) + block * (15 * 16) + i * 16, 16);
		}

		read(tempBuffer, 0, 5, 5000);

		return res;
	}

	/**
	 * Reads the whole tag, because request bytes 8 and 9 are 0x00 and 0xFF rather than the range,
	 * then picks blocks startBlock to endBlock (0 to 27) locally, 4 bytes each. The reply must
	 * carry family 0x04 and type code 0x07.
	 */
	private int ReadICodeSli(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 27) || ((endBlock > 27) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 27;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x07;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength) {
			return -4;
		}

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x07)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 135, 1000) != 135)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 140, 28, 1000);

		// If exactly 5 bytes arrive instead of 28, they are taken as the closing chunk and the
		// final read is skipped; any other short count still runs it. In the 6-byte layout the
		// reply is 140 + 28 = 168 bytes, and block 27 sits at 2 + 27 * 6 = 164.
		if (bytesRead != 28) {
			if (bytesRead == 5)
				readFinished = true;

			// Block i is at 1 + i * 5 in the reply and goes to 1 + uidLength + (i - startBlock) *
			// 4; with startBlock 3, block 3 lands at data offset 1 + uidLength.
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Same flow as ReadICodeSli for blocks 0 to 7 and type code 0x08: 8 blocks give 40 bytes at 5
	 * apart, or 48 bytes when the 8 extra bytes arrive.
	 */
	private int ReadICodeSlil(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 7) || ((endBlock > 7) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 7;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x08;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x08)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 35, 1000) != 35)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 40, 8, 1000);

		if (bytesRead != 8) {
			if (bytesRead == 5)
				readFinished = true;

			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Same flow as ReadICodeSli for 40 blocks and type code 0x09: 200 bytes at 5 apart, or 240
	 * bytes with the extra 40.
	 */
	private int ReadICodeSlis(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 39) || ((endBlock > 39) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 39;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x09;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x09)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 195, 1000) != 195)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 200, 40, 1000);

		if (bytesRead != 40) {
			if (bytesRead == 5)
				readFinished = true;

			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Same flow as ReadICodeSli for 64 blocks and type code 0x0B: 320 bytes at 5 apart, or 384
	 * bytes with the extra 64.
	 */
	private int ReadHfiPlusInlay(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 63) || ((endBlock > 63) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 63;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x0B;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x0B)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 315, 1000) != 315)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 320, 64, 1000);

		if (bytesRead != 64) {
			if (bytesRead == 5)
				readFinished = true;

			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Identical to ReadHfiPlusInlay except that it expects type code 0x0C.
	 */
	private int ReadHfiPlusChip(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 63) || ((endBlock > 63) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 63;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x0C;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x0C)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 315, 1000) != 315)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 320, 64, 1000);

		if (bytesRead != 64) {
			if (bytesRead == 5)
				readFinished = true;

			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Same flow as ReadICodeSli for 11 blocks and type code 0x0D: 55 bytes, or 66 with the extra
	 * 11.
	 */
	private int ReadHfiStd(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 10) || ((endBlock > 10) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 10;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x0D;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x0D)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 50, 1000) != 50)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 55, 11, 1000);

		if (bytesRead != 11) {
			if (bytesRead == 5)
				readFinished = true;

			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Same flow as ReadICodeSli for 12 blocks and type code 0x0E: 60 bytes, or 72 with the extra
	 * 12.
	 */
	private int ReadHfiPro(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 11) || ((endBlock > 11) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 11;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x0E;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x0E)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 55, 1000) != 55)
			return -7;

		boolean readFinished = false;

		// Blocks are 6 bytes apart if the extra bytes arrive, 5 bytes apart otherwise
		int bytesRead = read(tempBuffer, 60, 12, 1000);

		if (bytesRead != 12) {
			if (bytesRead == 5)
				readFinished = true;

			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);
		} else {
			for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 2 + i * 6, data, 1 + uidLength + (i - startBlock) * 4, 4);
		}

		if (readFinished == false)
			read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Reads all 14 one-byte blocks and copies startBlock to endBlock, one byte each. Its request
	 * bytes 5 and 6 differ from the other ISO 15693 reads, yet the reply must still carry family
	 * 0x04 and type code 0x10.
	 */
	private int ReadLri64(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 13) || ((endBlock > 13) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 13;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x00;
		tempBuffer[6] = (byte) 0x1E;
		tempBuffer[7] = (byte) 0x10;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x10)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 23, 30000) <= 0)
			return -7;

		// Blocks are 2 bytes apart with the data byte second, so 5 + 23 = 28 bytes hold 14 blocks
		// and block 13 is at 1 + 13 * 2 = 27. startBlock 4 and endBlock 6 fill data[1 + uidLength]
		// to data[3 + uidLength].
		for (byte block = startBlock; block <= endBlock; block++)
			data[1 + uidLength + (block - startBlock)] = tempBuffer[1 + block * 2];

		read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Works like the other 4-byte ISO 15693 reads, for 64 blocks and type code 0x14, but handles
	 * only the 5-byte layout: 320 bytes, no probe for extra bytes, and the closing read always
	 * runs.
	 */
	private int ReadLri2K(byte startBlock, byte endBlock, byte[] data) {
		if ((startBlock > 63) || ((endBlock > 63) && (endBlock != -1)))
			return -1;

		if (endBlock == -1)
			endBlock = 63;

		tempBuffer[0] = (byte) 0xDE;
		tempBuffer[1] = (byte) 0x00;
		tempBuffer[2] = (byte) 7;
		tempBuffer[3] = (byte) -127;
		tempBuffer[4] = (byte) 0x00;
		tempBuffer[5] = (byte) 0x04;
		tempBuffer[6] = (byte) 0x00;
		tempBuffer[7] = (byte) 0x14;
		tempBuffer[8] = (byte) 0x00;
		tempBuffer[9] = (byte) 0xff;

		if (write(tempBuffer, 10) < 0)
			return -2;

		if (read(tempBuffer, 0, 3, 30000) != 3 || tempBuffer[0] != 0x00 || tempBuffer[1] != 0x04)
			return -3;

		byte uidLength = tempBuffer[2];

		if (uidLength < 0 || 1 + uidLength > data.length)
			return -4;

		data[0] = uidLength;

		if (read(data, 1, uidLength, 30000) != uidLength)
			return -4;

		if (read(tempBuffer, 0, 1, 30000) != 1 || tempBuffer[0] != 0x14)
			return -5;

		if (read(tempBuffer, 0, 5, 30000) != 5 || (tempBuffer[0] == (byte) 0xDE && tempBuffer[1] == 0x00 && tempBuffer[2] == 0x02 && tempBuffer[3] == (byte) -127 && tempBuffer[4] == 0x00))
			return -6;
		else if (read(tempBuffer, 5, 315, 1000) != 315)
			return -7;

		for (int i = startBlock; i <= endBlock; i++)
				System.arraycopy(tempBuffer, 1 + i * 5, data, 1 + uidLength + (i - startBlock) * 4, 4);

		read(tempBuffer, 0, 5, 5000);

		return 0;
	}

	/**
	 * Receives bytes from the reader and appends the whole array to the FIFO under the same lock
	 * read takes when it removes bytes, so an append never overlaps a removal.
	 */
	public void onReceivedData(byte[] intBytes)
	{
		synchronized (this) {
			putBytes(intBytes, intBytes.length);
		}
	}

	/**
	 * Sleeps in 200 ms steps until byteCount bytes are buffered or timeoutMillis has passed, then
	 * takes min(buffered, byteCount) bytes into buffer at offset. It returns -1 if nothing is
	 * buffered, otherwise the count taken, which may be short, so callers compare it with what
	 * they asked for. The wait can overrun by up to one sleep: a 300 ms timeout checks at 0, 200
	 * and 400 ms.
	 */
	private int read(byte[] buffer, int offset, int byteCount, int timeoutMillis)
	{
		long startTime = System.currentTimeMillis();

		while ((this.bufferedDataSize < byteCount) && (System.currentTimeMillis() < (startTime + timeoutMillis))) {
			try {
				// An interrupt only cuts one sleep short; the loop keeps waiting, and the
				// interrupt flag stays cleared.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}

		synchronized (this) {
			if (this.bufferedDataSize == 0) {
				return -1;
			}
			// The count taken never exceeds what is buffered, which is the precondition of
			// getBytes.
			int nbBytesMax = Math.min(this.bufferedDataSize, byteCount);

			if (nbBytesMax > 1)
			{
				getBytes(buffer, offset, nbBytesMax);
			}
			else
			{
				buffer[offset] = getByte();
			}

			return nbBytesMax;
		}
	}

	private int write(byte[] buffer, int byteCount)
	{
		try {
			// Returns whatever rawWrite returns, and callers treat only negative values as
			// failure; a RemoteException becomes -3.
			return this.obsaraService.rawWrite(buffer, 0, byteCount);
		}
		catch (RemoteException e)
		{
			return -3;
		}
	}

	private void putBytes(byte[] intBytes, int nBytes)
	{
		// Data that does not fit is dropped
		if (nBytes > this.intBuffer.length - this.bufferedDataSize) {
			// The whole chunk is dropped, not just the overflow: with 3590 bytes buffered, a
			// 20-byte chunk is discarded entirely.
			return;
		}

		System.arraycopy(intBytes, 0, this.intBuffer, this.bufferedDataSize, nBytes);
		this.bufferedDataSize += nBytes;
	}

	/**
	 * Removes the front byte and shifts the rest down by one. The caller holds the lock and has
	 * already checked that at least one byte is buffered.
	 */
	private byte getByte()
	{
		byte retour = this.intBuffer[0];

		System.arraycopy(this.intBuffer, 1, this.intBuffer, 0, this.bufferedDataSize - 1);
		this.bufferedDataSize-- ;

		return retour;
	}

	/**
	 * Copies the first maxNbBytes bytes out, then shifts what remains down to index 0 so the FIFO
	 * front stays at 0.
	 */
	private void getBytes(byte[] buffer, int offset, int maxNbBytes)
	{
		System.arraycopy(this.intBuffer, 0, buffer, offset, maxNbBytes);

        // The count drops before the shift because the new count is the shift length: with 10
        // bytes buffered and 4 taken, bytes 4 to 9 move to 0 to 5.
        this.bufferedDataSize -= maxNbBytes;
        System.arraycopy(this.intBuffer, maxNbBytes, this.intBuffer, 0, this.bufferedDataSize);
	}
}
