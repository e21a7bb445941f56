// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

/** Where a playback stands (window, position) and its volume, to resume it later. */
public final class PlaybackInfo {
  /**
   * Unlike Toro's PlaybackInfo, this stub is not Parcelable.
   */
  private int resumeWindow;
  private long resumePosition;
  private VolumeInfo volumeInfo;

  /** Nothing to resume, full volume. */
  public PlaybackInfo() {
    this(C.INDEX_UNSET, C.TIME_UNSET, new VolumeInfo(false, 1f));
  }

  public PlaybackInfo(int resumeWindow, long resumePosition, VolumeInfo volumeInfo) {
    this.resumeWindow = resumeWindow;
    this.resumePosition = resumePosition;
    this.volumeInfo = volumeInfo;
  }

  public int getResumeWindow() {
    return resumeWindow;
  }

  public void setResumeWindow(int resumeWindow) {
    this.resumeWindow = resumeWindow;
  }

  public long getResumePosition() {
    return resumePosition;
  }

  public void setResumePosition(long resumePosition) {
    this.resumePosition = resumePosition;
  }

  public VolumeInfo getVolumeInfo() {
    return volumeInfo;
  }

  public void setVolumeInfo(VolumeInfo volumeInfo) {
    this.volumeInfo = volumeInfo;
  }
}
