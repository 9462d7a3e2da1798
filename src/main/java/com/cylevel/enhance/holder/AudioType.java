/*
 * Names the audio item kinds and maps stored integers 0 to 3 onto them.
 */
package com.cylevel.enhance.holder;

public enum AudioType {
	Album, Artist, Song, Station;
	
	
	public static AudioType fromInteger(int integer) {
		switch (integer) {
			case 0: return Album;
			case 1: return Artist;
			case 2: return Song;
			case 3: return Station;
		}
		return null;
	}
}
