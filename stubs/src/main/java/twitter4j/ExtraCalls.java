// Replacement for twitter4j members the served 4.0.7 jar lacks: the REST calls behind the
// extensions in TwitterExtensions.kt, made with the Twitter instance's own HTTP client, OAuth
// signing, rate-limit listeners and JSON parsers (package twitter4j gives access to them).
package twitter4j;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import twitter4j.conf.ChunkedUploadConfiguration;

final class ExtraCalls {
  private static final int CHUNK_SIZE = 2 * 1024 * 1024;

  private ExtraCalls() {
  }

  private static TwitterImpl impl(Twitter twitter) {
    TwitterImpl impl = (TwitterImpl) twitter;
    impl.ensureAuthorizationEnabled();
    return impl;
  }

  /** The parameters twitter4j adds to its own REST calls. */
  private static HttpParameter[] withImplicit(TwitterImpl t, List<HttpParameter> params) {
    List<HttpParameter> all = new ArrayList<>(params);
    all.add(new HttpParameter("include_entities", t.conf.isIncludeEntitiesEnabled()));
    all.add(new HttpParameter("include_ext_alt_text", true));
    if (t.conf.isTweetModeExtended()) all.add(new HttpParameter("tweet_mode", "extended"));
    return all.toArray(new HttpParameter[0]);
  }

  static ResponseList<Status> userTimeline(Twitter twitter, long userId, Paging paging, boolean excludeReplies)
      throws TwitterException {
    TwitterImpl t = impl(twitter);
    List<HttpParameter> params = new ArrayList<>();
    params.add(new HttpParameter("user_id", userId));
    params.addAll(paging.asPostParameterList());
    params.add(new HttpParameter("include_my_retweet", true));
    params.add(new HttpParameter("exclude_replies", excludeReplies));
    return t.factory.createStatusList(
        t.http.get(t.conf.getRestBaseURL() + "statuses/user_timeline.json", withImplicit(t, params), t.auth, t));
  }

  /** The users who liked a status: GET statuses/liking_users.json?id= (a JSON array of users). */
  static ResponseList<User> likers(Twitter twitter, long statusId) throws TwitterException {
    TwitterImpl t = impl(twitter);
    List<HttpParameter> params = new ArrayList<>();
    params.add(new HttpParameter("id", statusId));
    params.add(new HttpParameter("count", 100));
    return t.factory.createUserList(
        t.http.get(t.conf.getRestBaseURL() + "statuses/liking_users.json", withImplicit(t, params), t.auth, t));
  }

  /** POST media/metadata/create.json with {"media_id":"…","alt_text":{"text":"…"}}; the HTTP status. */
  static int createMediaMetadata(Twitter twitter, long mediaId, String altText) throws TwitterException {
    TwitterImpl t = impl(twitter);
    JSONObject body = new JSONObject();
    try {
      body.put("media_id", String.valueOf(mediaId));
      body.put("alt_text", new JSONObject().put("text", altText));
    } catch (JSONException e) {
      throw new TwitterException(e);
    }
    HttpResponse res = t.http.post(t.conf.getUploadBaseURL() + "media/metadata/create.json",
        new HttpParameter[] {new HttpParameter(body)}, t.auth, t);
    return res.getStatusCode();
  }

  /** INIT, APPEND (2 MB segments), FINALIZE, then STATUS while the upload host is still processing. */
  static UploadedMedia uploadMediaChunked(Twitter twitter, ChunkedUploadConfiguration config) throws TwitterException {
    TwitterImpl t = impl(twitter);
    String url = t.conf.getUploadBaseURL() + "media/upload.json";
    File file = config.getFile();
    List<HttpParameter> init = new ArrayList<>(Arrays.asList(
        new HttpParameter("command", "INIT"),
        new HttpParameter("media_type", config.getMediaType()),
        new HttpParameter("total_bytes", file.length())));
    if (config.getMediaCategory() != null) init.add(new HttpParameter("media_category", config.getMediaCategory()));
    long mediaId = new UploadedMedia(t.http.post(url, init.toArray(new HttpParameter[0]), t.auth, t).asJSONObject()).getMediaId();
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[CHUNK_SIZE];
      for (int index = 0; ; index++) {
        int length = 0;
        for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; ) length += n;
        if (length == 0 && index > 0) break;
        t.http.post(url, new HttpParameter[] {
            new HttpParameter("command", "APPEND"),
            new HttpParameter("media_id", mediaId),
            new HttpParameter("segment_index", index),
            new HttpParameter("media", file.getName(), new ByteArrayInputStream(buffer, 0, length))}, t.auth, t);
        if (length < buffer.length) break;
      }
    } catch (IOException e) {
      throw new TwitterException("Cannot read " + file, e);
    }
    HttpParameter[] idParam = {new HttpParameter("media_id", mediaId)};
    UploadedMedia media = new UploadedMedia(t.http.post(url,
        new HttpParameter[] {new HttpParameter("command", "FINALIZE"), idParam[0]}, t.auth, t).asJSONObject());
    while ("pending".equals(media.getProcessingState()) || "in_progress".equals(media.getProcessingState())) {
      try {
        Thread.sleep(Math.max(1, media.getProcessingCheckAfterSecs()) * 1000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new TwitterException("Interrupted while the media was processed", e);
      }
      media = new UploadedMedia(t.http.get(url,
          new HttpParameter[] {new HttpParameter("command", "STATUS"), idParam[0]}, t.auth, t).asJSONObject());
    }
    if ("failed".equals(media.getProcessingState())) throw new TwitterException("The upload host could not process the media");
    return media;
  }

  /** statuses/update with exclude_reply_user_ids added to the parameters twitter4j sends. */
  static Status updateStatus(Twitter twitter, StatusUpdate update, long[] excludeReplyUserIds) throws TwitterException {
    if (excludeReplyUserIds == null || excludeReplyUserIds.length == 0 || update.isForUpdateWithMedia()) {
      return twitter.updateStatus(update);
    }
    TwitterImpl t = impl(twitter);
    List<HttpParameter> params = new ArrayList<>(Arrays.asList(update.asHttpParameterArray()));
    params.add(new HttpParameter("exclude_reply_user_ids", StringUtil.join(excludeReplyUserIds)));
    return t.factory.createStatus(
        t.http.post(t.conf.getRestBaseURL() + "statuses/update.json", withImplicit(t, params), t.auth, t));
  }

  static void setMediaIds(StatusUpdate update, long[] mediaIds) {
    update.setMediaIds(mediaIds);
  }
}
