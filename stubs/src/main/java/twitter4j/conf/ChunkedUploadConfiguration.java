// Replacement for a twitter4j member the served 4.0.7 jar lacks: the settings of a chunked media
// upload (file, media type, media category), sent by uploadMediaChunked in TwitterExtensions.kt.
package twitter4j.conf;

import java.io.File;
import java.util.Locale;

public final class ChunkedUploadConfiguration {
  private final File file;
  private final String mediaType;
  private final String mediaCategory;

  private ChunkedUploadConfiguration(File file, String mediaType, String mediaCategory) {
    this.file = file;
    this.mediaType = mediaType;
    this.mediaCategory = mediaCategory;
  }

  public File getFile() {
    return file;
  }

  /** The MIME type sent with INIT, from the file name. */
  public String getMediaType() {
    return mediaType;
  }

  /** tweet_video or dm_video; null when not chosen. */
  public String getMediaCategory() {
    return mediaCategory;
  }

  public static final class Builder {
    private File file;
    private String mediaCategory;

    public Builder from(File file) {
      this.file = file;
      return this;
    }

    public Builder dmVideo() {
      mediaCategory = "dm_video";
      return this;
    }

    public Builder tweetVideo() {
      mediaCategory = "tweet_video";
      return this;
    }

    public ChunkedUploadConfiguration build() {
      if (file == null) throw new IllegalStateException("No file to upload");
      String name = file.getName().toLowerCase(Locale.ROOT);
      String type = name.endsWith(".mov") ? "video/quicktime"
          : name.endsWith(".gif") ? "image/gif"
          : name.endsWith(".webm") ? "video/webm"
          : "video/mp4";
      return new ChunkedUploadConfiguration(file, type, mediaCategory);
    }
  }
}
