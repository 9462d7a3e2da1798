/*
 * Holds one framed message made of a category, a command and a payload, and converts it to and
 * from bytes. Each frame has an 8-byte header: the big-endian head 0x01FE (510), two bytes the
 * parser reads and discards, the category, the command, and a little-endian total length, followed
 * by the payload. Parsing checks the head before it reads anything else. Serializing writes the
 * header back in the same layout.
 */
package com.actions.ihome.command;

import android.util.Log;

import com.actions.ihome.bytes.ByteUtils;

public class Packet {
    private int command;
    private int category;
    private byte[] payload;

    public Packet(int command, int category, byte[] payload) {
    	this.command = command;
    	this.category = category;
    	this.payload = payload;
    }
    
    /**
     * Parses a received frame. If the head is not 510, the constructor logs it and returns early,
     * so command and category stay 0 and payload stays null.
     */
    public Packet(byte[] data) {
    	int head;
    	
    	head = ByteUtils.BigEndianReader.readShort(data, 0);
    	
    	if(!isValidHead(head)) {
    		Log.i("IHomeCommand", "not ValidHead head" + head);
    		return;
    	}
    	
    	ByteUtils.BigEndianReader.readShort(data, 2);
    	
    	// Bytes are signed in Java, so a stored value above 127 comes back as a negative category
    	// or command.
    	category = data[4];
    	command = data[5];
    	
    	ByteUtils.LittleEndianReader.readShort(data, 6);
    	
    	// The payload is taken from offset 8, right after the fixed header.
    	payload = ByteUtils.subBytes(data, 8, data.length - 8);
    }
    
    public byte[] toBytes() {
	    // With an empty payload only the 8 header bytes are sent; otherwise the payload follows
	    // the header.
	    if (payload.length != 0)
	        return ByteUtils.concat(buildHeader(), payload);
	    else
	        return buildHeader();
    }
    
    // 8-byte header: head 0x01FE, two zero bytes, category, command, little-endian total length.
    private byte[] buildHeader() {
        int length;
	    // The length counts the header too. A 12-byte payload gives 20, and an empty payload gives
	    // 8.
	    if (payload.length != 0) {
	        length = payload.length + 8;
	    }
	    else {
	        length = 8;
	    }

	    byte[] header = new byte[8];
	    
	    header[0] = 1;
	    header[1] = -2;
	    header[2] = 0;
	    header[3] = 0;
	    header[4] = (byte)category;
	    header[5] = (byte)command;
	    // Only the low 16 bits are stored, low byte first. A length of 300 (0x012C) is written as
	    // 44 and then 1.
	    header[6] = (byte)(length & 0xff);
	    header[7] = (byte)((length >> 8) & 0xff);
	    
    	return header;
    }
    
    public int getCommand() {
    	return command;
    }
    
    public int getCategory() {
    	return category;
    }
    
    
    public byte[] getPayload() {
    	return payload;
    }
    
    /**
     * 510 is 0x01FE, the same two bytes that buildHeader writes as 1 and -2.
     */
    public static boolean isValidHead(int head) {
    	return (head == 510);
    }
 }
