// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.media;

/** Mute flag and volume (0 to 1) of a playback. */
public final class VolumeInfo {
  private final boolean mute;
  private final float volume;

  public VolumeInfo(boolean mute, float volume) {
    this.mute = mute;
    this.volume = volume;
  }

  public boolean isMute() {
    return mute;
  }

  public float getVolume() {
    return volume;
  }
}
