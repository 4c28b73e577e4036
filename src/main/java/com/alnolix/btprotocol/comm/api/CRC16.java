package com.alnolix.btprotocol.comm.api;

/**
 * CRC16 of download files and UNS headers: CRC-16/CCITT, polynomial 0x1021, initial value
 * 0xFFFF, no reflection.
 */
public class CRC16 {

	public CRC16() {
	}

	public short getCrc(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			// The byte enters the top of the register because the CRC is not reflected.
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc <<= 1;
				}
			}
			crc &= 0xFFFF;
		}
		// The result is signed; callers mask it with 0xffff before comparing.
		return (short) crc;
	}
}
