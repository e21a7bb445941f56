// Local stand-in for the Twitter API, used by the start command and tests: a twitter4j HTTP client
// that sends the calls for the upload host (which twitter4j has no setting for) to the stand-in.
// Enable with -Dtwitter4j.http.httpClient=twitter4j.StandInHttpClient (or System.setProperty
// before twitter4j is first used) and -Dstandin.twitter.uploadBaseURL=http://127.0.0.1:PORT/1.1/
// (defaults to twitter4j.restBaseURL).
package twitter4j;

public class StandInHttpClient extends HttpClientImpl {
  private static final long serialVersionUID = 1L;
  private static final String UPLOAD_BASE = "https://upload.twitter.com/1.1/";

  public StandInHttpClient(HttpClientConfiguration conf) {
    super(conf);
  }

  @Override
  public HttpResponse handleRequest(HttpRequest req) throws TwitterException {
    String target = System.getProperty("standin.twitter.uploadBaseURL", System.getProperty("twitter4j.restBaseURL"));
    if (target != null && req.getURL().startsWith(UPLOAD_BASE)) {
      req = new HttpRequest(req.getMethod(), target + req.getURL().substring(UPLOAD_BASE.length()),
          req.getParameters(), req.getAuthorization(), req.getRequestHeaders());
    }
    return super.handleRequest(req);
  }
}
