/*
 * Changes FrameChooser in one place only: needsAdUnlock answers true unconditionally for this
 * game.
 */
package com.mobile.bizo.scarymaze2;

import com.mobile.bizo.videolibrary.FrameChooser;

/**
 * The editor's range screen as the game offers it: before editing, the options dialog (HD, filter,
 * movie audio, music) opens, with HD unlocked by the full version or a rewarded ad.
 */
public class ScaryFrameChooser extends FrameChooser {
	@Override
	protected boolean needsAdUnlock() {
		return true;
	}
}
