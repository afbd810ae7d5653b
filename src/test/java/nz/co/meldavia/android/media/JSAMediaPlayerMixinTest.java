/*
 * Checks that the media player mixin, set to pause while its seek bar is dragged, resumes playback
 * when the drag ends. ShadowMediaPlayer needs media info registered for a data source before play;
 * here it is a 200000 ms clip with no preparation delay.
 */
package nz.co.meldavia.android.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JSAMediaPlayerMixinTest {

	@Test
	public void aSeekThatPausesPlaybackResumesItOnRelease() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));
		SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
		JSAMediaPlayerMixin mixin = new JSAMediaPlayerMixin(seekBar);
		mixin.setPauseOnSeek(true);
		mixin.play("song.mp3");

		// The mixin installs its own listener on the seek bar, and the test calls it directly to
		// imitate a touch drag to 500.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(500);
		drag.onStopTrackingTouch(seekBar);
		assertTrue(mixin.isPlaying());
	}
}
