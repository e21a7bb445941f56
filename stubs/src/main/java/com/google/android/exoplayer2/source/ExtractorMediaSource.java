// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A media file at a Uri, read through a DataSource: only its length is read, from the MP4 header. */
public final class ExtractorMediaSource implements MediaSource {
  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;

  private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
  }

  /** Walks the top-level boxes into moov to its mvhd box: duration / timescale. */
  @Override
  public long readDurationMs() {
    try (InputStream in = dataSourceFactory.open(uri)) {
      DataInputStream data = new DataInputStream(new BufferedInputStream(in));
      // Only MP4 boxes are walked; ExoPlayer's extractors also read other containers, which give
      // C.TIME_UNSET here.
      while (true) {
        long size = data.readInt() & 0xFFFFFFFFL;
        String type = new String(new byte[] {data.readByte(), data.readByte(), data.readByte(), data.readByte()}, "ISO-8859-1");
        long header = 8;
        if (size == 1) {
          size = data.readLong();
          header = 16;
        }
        if (type.equals("moov")) continue;
        if (type.equals("mvhd")) {
          int version = data.readInt() >>> 24;
          data.skipBytes(version == 1 ? 16 : 8);
          long timescale = data.readInt() & 0xFFFFFFFFL;
          long duration = version == 1 ? data.readLong() : data.readInt() & 0xFFFFFFFFL;
          return timescale > 0 ? duration * 1000 / timescale : C.TIME_UNSET;
        }
        if (size < header) return C.TIME_UNSET;
        for (long left = size - header; left > 0; ) {
          long skipped = data.skip(left);
          if (skipped <= 0 && data.read() < 0) return C.TIME_UNSET;
          left -= Math.max(skipped, 1);
        }
      }
    } catch (IOException | RuntimeException e) {
      return C.TIME_UNSET;
    }
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public ExtractorMediaSource createMediaSource(Uri uri) {
      return new ExtractorMediaSource(uri, dataSourceFactory);
    }
  }
}
