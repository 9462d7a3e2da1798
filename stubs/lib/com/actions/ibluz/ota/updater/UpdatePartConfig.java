// Stands in for the com.actions.ibluz SDK's UpdatePartConfig: the partition table (OTA.xml); the simulated speaker has one partition, so nothing is read from it.
package com.actions.ibluz.ota.updater;

import java.io.InputStream;

public class UpdatePartConfig {
	public UpdatePartConfig(InputStream inputStream) {
	}
}
