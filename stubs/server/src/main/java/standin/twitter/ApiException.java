// Local stand-in for the Twitter API, used by the start command and tests: an error answered as
// HTTP status + {"errors":[{"code":N,"message":"..."}]}.
package standin.twitter;

final class ApiException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  final int status;
  final int code;

  ApiException(int status, int code, String message) {
    super(message);
    this.status = status;
    this.code = code;
  }

  static ApiException notFound() {
    return new ApiException(404, 34, "Sorry, that page does not exist.");
  }

  static ApiException noStatus() {
    return new ApiException(404, 144, "No status found with that ID.");
  }

  static ApiException noUser() {
    return new ApiException(404, 50, "User not found.");
  }

  static ApiException missing(String name) {
    return new ApiException(400, 38, name + " parameter is missing.");
  }
}
