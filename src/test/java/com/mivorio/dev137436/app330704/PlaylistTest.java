/*
 * Checks how Playlist steps through its indices under each repeat mode and playback order. It also
 * checks that an AudioItem comes back equal after being put in a Bundle, written to a Parcel and
 * read back, the way saved instance state carries it.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Builds n tracks whose four arrays all hold the same loopback URL for each index, so the tracks
   * differ only by position.
   */
  private static Playlist playlist(int n) {
    String[] files = new String[n];
    for (int i = 0; i < n; i++) {
      files[i] = "http://127.0.0.1/" + i;
    }
    return new Playlist.PlaylistExpander("id", "t").addTracks(files, files, files, files).build();
  }

  @Test
  public void advanceAndPreviousFollowOrderAndRepeat() {
    Playlist p = playlist(3);
    Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
    Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
    // A fresh playlist answers its first advance with 0, and previous on the first track stays at
    // 0 instead of going below it.
    assertEquals(0, p.advance(ended));
    assertEquals(0, p.previous());
    // With repeat off and sequential order, three tracks give 1, 2 and then -1 past the end, and
    // the next advance starts over at 0.
    assertEquals(Arrays.asList(1, 2, -1, 0), Arrays.asList(p.advance(ended), p.advance(ended), p.advance(ended), p.advance(ended)));

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Repeating one track keeps a track-ended advance on the same index, but a manual advance
    // still moves from 0 to 1.
    assertEquals(0, p.advance(ended));
    assertEquals(1, p.advance(manual));

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(2);
    // Repeating all wraps from the last index, 2, to 0, and previous wraps from 0 back to 2.
    assertEquals(0, p.advance(ended));
    assertEquals(2, p.previous());

    p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
    // Shuffle must give a permutation of 0, 1 and 2, each exactly once.
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffledIndices));
    p.setCurrentIndex(p.shuffledIndices.get(0));
    int second = p.advance(manual);
    assertEquals(p.shuffledIndices.get(1), (Integer) second);
    assertEquals(p.shuffledIndices.get(2), (Integer) p.advance(manual));
    // With repeat all the shuffled order wraps, so its third entry is followed by its first, and
    // previous from there gives the third again.
    assertEquals(p.shuffledIndices.get(0), (Integer) p.advance(manual));
    assertEquals(p.shuffledIndices.get(2), (Integer) p.previous());

    p.repeatMode = Playlist.RepeatMode.OFF;
    // With repeat off, the end of the shuffled order gives -1 and clears the current index;
    // playable indices run 0 to n-1, so 3 is out of range for three tracks.
    assertEquals(-1, p.advance(ended));
    assertEquals(-1, p.currentIndex());
    assertTrue(p.isPlayable(1) && !p.isPlayable(3));
  }

  @Test
  public void audioItemSurvivesSavedInstanceState() {
    AudioItem item = new AudioItem("Title", "http://127.0.0.1/s", "desc", AudioItem.Source.LOCAL_ASSET);
    item.partThree = "3";
    Bundle bundle = new Bundle();
    bundle.putParcelable("GettingTrackInfo", item);
    Parcel parcel = Parcel.obtain();
    bundle.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    // The bundle is read with AudioItem's class loader so the parcelable can be rebuilt from the
    // parcel.
    Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
    AudioItem back = (AudioItem) restored.getParcelable("GettingTrackInfo");
    assertEquals(item, back);
    assertTrue(back.isLocalAsset());
  }
}
