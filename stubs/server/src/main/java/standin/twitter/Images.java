// Local stand-in for the Twitter API, used by the start command and tests: what kind of media some
// bytes are (size, MP4 length), and plain generated pictures for default avatars and video stills.
package standin.twitter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class Images {
  private Images() {
  }

  static final class Info {
    String extension = "bin";
    int width;
    int height;
    long durationMillis;
  }

  static Info inspect(byte[] data) {
    Info info = new Info();
    if (startsWith(data, 0, 0x89, 'P', 'N', 'G')) info.extension = "png";
    else if (startsWith(data, 0, 0xFF, 0xD8)) info.extension = "jpg";
    else if (startsWith(data, 0, 'G', 'I', 'F')) info.extension = "gif";
    else if (startsWith(data, 0, 'R', 'I', 'F', 'F') && startsWith(data, 8, 'W', 'E', 'B', 'P')) info.extension = "webp";
    else if (startsWith(data, 4, 'f', 't', 'y', 'p')) info.extension = "mp4";
    if (info.extension.equals("mp4")) {
      readMp4(ByteBuffer.wrap(data), 0, data.length, info);
    } else {
      readImageSize(data, info);
    }
    return info;
  }

  static String contentType(String extension) {
    switch (extension) {
      case "png": return "image/png";
      case "jpg": return "image/jpeg";
      case "gif": return "image/gif";
      case "webp": return "image/webp";
      case "mp4": return "video/mp4";
      default: return "application/octet-stream";
    }
  }

  private static boolean startsWith(byte[] data, int offset, int... bytes) {
    if (data.length < offset + bytes.length) return false;
    for (int i = 0; i < bytes.length; i++) {
      if ((data[offset + i] & 0xFF) != bytes[i]) return false;
    }
    return true;
  }

  private static void readImageSize(byte[] data, Info info) {
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext()) return;
      ImageReader reader = readers.next();
      reader.setInput(in);
      info.width = reader.getWidth(0);
      info.height = reader.getHeight(0);
      reader.dispose();
    } catch (IOException | RuntimeException e) {
      info.width = 0;
      info.height = 0;
    }
  }

  /** Walks the MP4 boxes moov/mvhd (length) and moov/trak/tkhd (picture size). */
  private static void readMp4(ByteBuffer buffer, int start, int end, Info info) {
    int at = start;
    while (at + 8 <= end) {
      long size = buffer.getInt(at) & 0xFFFFFFFFL;
      String type = new String(new byte[] {buffer.get(at + 4), buffer.get(at + 5), buffer.get(at + 6), buffer.get(at + 7)},
          java.nio.charset.StandardCharsets.ISO_8859_1);
      int header = size == 1 ? 16 : 8;
      if (size == 1 && at + 16 <= end) size = buffer.getLong(at + 8);
      if (size == 0) size = end - at;
      if (size < header || at + size > end) return;
      int body = at + header;
      int version = buffer.get(body) & 0xFF;
      if (type.equals("moov") || type.equals("trak")) {
        readMp4(buffer, body, (int) (at + size), info);
      } else if (type.equals("mvhd") && size >= header + 32) {
        long timescale = version == 1 ? buffer.getInt(body + 20) & 0xFFFFFFFFL : buffer.getInt(body + 12) & 0xFFFFFFFFL;
        long duration = version == 1 ? buffer.getLong(body + 24) : buffer.getInt(body + 16) & 0xFFFFFFFFL;
        if (timescale > 0) info.durationMillis = duration * 1000 / timescale;
      } else if (type.equals("tkhd") && info.width == 0) {
        int sizeAt = body + (version == 1 ? 88 : 76);
        if (sizeAt + 8 <= at + size) {
          info.width = buffer.getInt(sizeAt) >>> 16;
          info.height = buffer.getInt(sizeAt + 4) >>> 16;
        }
      }
      at += (int) size;
    }
  }

  /** A PNG of one colour picked from the seed, so each user keeps the same default avatar. */
  static byte[] plainPng(long seed, int width, int height) {
    BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
    int rgb = Color.HSBtoRGB((seed % 360) / 360f, 0.45f, 0.8f);
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }
}
