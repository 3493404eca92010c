/*
 * Runs one loading step of SoundSettingScreen, then stops its loading.
 */
package com.dralatec.pub;

import game.SoundSettingScreen;

public class StateUpdater implements Runnable {

	public final void run() {
		SoundSettingScreen.runLoadStep();
		SoundSettingScreen.stopLoading();
	}
}
