// Stands in for the com.actions.ibluz SDK's Update: a firmware file whose first line reads "<version> <module number>", e.g. "0.79 iBT297".
package com.actions.ibluz.ota.updater;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Update {
	final String firmware;
	final OnUpdateListener listener;
	private String fileVersion = "";
	private String moduleNum = "";

	private Update(Builder builder) {
		firmware = builder.firmware;
		listener = builder.listener;
		if (firmware != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(firmware), StandardCharsets.UTF_8))) {
				String[] header = reader.readLine().trim().split("\\s+");
				fileVersion = header[0];
				moduleNum = header.length > 1 ? header[1] : "";
			} catch (Exception e) {
				// a file that can't be read has no version
			}
		}
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public String getModuleNum() {
		return moduleNum;
	}

	public static class Builder {
		private String firmware;
		private OnUpdateListener listener;

		public Builder addFirmware(String path) {
			firmware = path;
			return this;
		}

		public Builder listener(OnUpdateListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder partConfig(UpdatePartConfig config) {
			return this;
		}

		public Update build() {
			return new Update(this);
		}
	}
}
