/*
 * Turns a packet's category and command into one numeric code by a fixed nested lookup. Categories
 * 0 to 5 each have their own command table, and any category or command outside those tables
 * leaves the code at 0. Commands are often paired, for example 16 and 17, and both members of a
 * pair give the same code. The method is static and only reads the two packet getters, so it keeps
 * no state.
 */
package com.actions.ihome.command;

public class CommandCodec {

	// Maps a packet's category and command to a numeric code; 0 when there is no mapping.
	public static int toCode(Packet packet) {
		int code = 0;

		// Codes for category 0 run from 128 to 135. For example, command 17 falls into the 16/17
		// case and gives 131.
		if (packet.getCategory() == 0) {
			switch (packet.getCommand()) {
			case 1:
				code = 128;
				break;
			case 2:
				code = 129;
				break;
			case 3:
				code = 130;
				break;
			case 16:
			case 17:
				code = 131;
				break;
			case 18:
			case 19:
				code = 132;
				break;
			case 21:
			case 22:
				code = 133;
				break;
			case 23:
			case 24:
				code = 134;
				break;
			case 25:
				code = 135;
				break;
			default:
				break;
			}
		} else if (packet.getCategory() == 1) {
			// Codes for category 1 run from 160 to 175, but not in command order. Command 5 or 6
			// gives 173, which lies between the 161 and 162 used by commands 3/4 and 7/8.
			switch (packet.getCommand()) {
			case 1:
			case 2:
				code = 160;
				break;
			case 3:
			case 4:
				code = 161;
				break;
			case 5:
			case 6:
				code = 173;
				break;
			case 7:
			case 8:
				code = 162;
				break;
			case 9:
			case 10:
				code = 163;
				break;
			case 11:
			case 12:
				code = 164;
				break;
			case 13:
			case 14:
				code = 165;
				break;
			case 15:
				code = 166;
				break;
			case 16:
			case 17:
				code = 167;
				break;
			case 18:
				code = 168;
				break;
			case 19:
				code = 169;
				break;
			case 20:
				code = 170;
				break;
			case 21:
				code = 171;
				break;
			case 22:
			case 23:
				code = 172;
				break;
			case 24:
			case 25:
				code = 174;
				break;
			case 26:
			case 27:
				code = 175;
				break;
			default:
				break;
			}
		} else if (packet.getCategory() == 2) {
			// Categories 2, 3 and 5 each map only one command pair, to 144, 149 and 153. Any other
			// command in these categories returns 0.
			switch (packet.getCommand()) {
			case 1:
			case 2:
				code = 144;
				break;
			default:
				break;
			}
		} else if (packet.getCategory() == 3) {
			switch (packet.getCommand()) {
			case 1:
			case 2:
				code = 149;
				break;
			default:
				break;
			}
		} else if (packet.getCategory() == 4) {
			// Category 4 has two pairs: commands 1/2 give 136 and commands 3/4 give 137.
			switch (packet.getCommand()) {
			case 1:
			case 2:
				code = 136;
				break;
			case 3:
			case 4:
				code = 137;
				break;
			default:
				break;
			}
		} else if (packet.getCategory() == 5) {
			switch (packet.getCommand()) {
			case 5:
			case 6:
				code = 153;
				break;
			default:
				break;
			}
		}

		return code;
	}

}
