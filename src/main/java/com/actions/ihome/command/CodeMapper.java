package com.actions.ihome.command;

public class CodeMapper {

	// Maps a category and command to a code; 99 when there is no mapping.
	public static int lookupCode(int cat, int cmd) {
		int code = 99;

		// Only categories 1 and 5 can produce anything other than 99, and every command in
		// category 5 maps to 4.
		if (cat == 1) {
			switch (cmd) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 18:
			case 19:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				code = 8;
				break;
			case 16:
			case 17:
			case 20:
			case 21:
				code = 23;
				break;
			default:
				break;
			}
		} else if (cat == 5) {
			code = 4;
		}

		return code;
	}
}
