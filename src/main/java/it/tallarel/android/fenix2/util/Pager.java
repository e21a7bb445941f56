package it.tallarel.android.fenix2.util;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Loads a list page by page. {@link #page} emits the first page and then, each time {@link #next}
 * is called, the page that the page function builds from the previous one. The page function
 * returns {@link #finish()} when there is nothing after the page it is given.
 * <p>
 * The first page is loaded on the thread that subscribes; the following pages are loaded on the
 * io scheduler, so the page function may block.
 */
public class Pager<T> {
  /**
   * Given the last page that arrived, returns the page after it, or finish() when there is none.
   */
  private final Func1<T, Observable<T>> nextPage;

  /** Requests for the next page of the current {@link #page} run; null when there is none. */
  private PublishSubject<Void> requests;
  /**
   * The last page that arrived in the current run; hasLastPage tells a null page apart from no
   * page yet.
   */
  private T lastPage;
  private boolean hasLastPage;
  /**
   * Set when the page function ends without a page or fails; hasNext() stays false until the next
   * run.
   */
  private boolean finished;
  /**
   * Set from a request until its load ends, so next() ignores repeated calls meanwhile.
   */
  private boolean loadingPage;

  private Pager(Func1<T, Observable<T>> nextPage) {
    this.nextPage = nextPage;
  }

  public static <T> Pager<T> create(Func1<T, Observable<T>> nextPage) {
    return new Pager<>(nextPage);
  }

  /**
   * What the page function returns when the page it is given is the last one.
   */
  public static <T> Observable<T> finish() {
    return Observable.empty();
  }

  /**
   * Starts paging over again from the page that firstPage returns. The pages of an earlier run
   * are no longer emitted.
   */
  public Observable<T> page(final Func0<T> firstPage) {
    // Deferred so that each subscription starts its own run, at subscribe time rather than when
    // page() is called.
    return Observable.defer(() -> {
      PublishSubject<Void> run = start();
      Observable<T> first = track(Observable.fromCallable(firstPage), run);
      // The io hop means the page function never runs on the thread, or under the lock, that
      // called next(); concatMap keeps loads in request order.
      Observable<T> following = run
          .observeOn(Schedulers.io())
          .concatMap(request -> track(Observable.defer(() -> load(run)), run));
      // The requests are listened to before the first page loads, so that a next() made as soon
      // as the first page is shown is not lost.
      return Observable.merge(following, first).filter(page -> isCurrent(run));
    });
  }

  /**
   * Asks for the page after the last one; does nothing while a page is loading or when there is
   * no next page.
   */
  public synchronized void next() {
    if (!hasNext() || loadingPage) {
      return;
    }
    loadingPage = true;
    // Not null here, since hasNext() checks requests.
    requests.onNext(null);
  }

  /**
   * Ends the current run and forgets its pages.
   */
  public synchronized void clear() {
    if (requests != null) {
      // Completing ends the old run's following pages; any page of it still in flight is dropped
      // by isCurrent.
      requests.onCompleted();
    }
    requests = null;
    lastPage = null;
    hasLastPage = false;
    finished = false;
    loadingPage = false;
  }

  /**
   * True once a page has arrived and until the page function has said there is no more.
   */
  public synchronized boolean hasNext() {
    return requests != null && hasLastPage && !finished;
  }

  public synchronized boolean isLoadingPage() {
    return loadingPage;
  }

  private synchronized PublishSubject<Void> start() {
    // Clearing first retires the earlier run, so its pages and requests no longer count.
    clear();
    requests = PublishSubject.create();
    loadingPage = true;
    return requests;
  }

  private synchronized boolean isCurrent(PublishSubject<Void> run) {
    return requests == run;
  }

  private Observable<T> load(PublishSubject<Void> run) {
    T previous;
    synchronized (this) {
      // A request queued before clear() or a newer page() loads nothing.
      if (requests != run) {
        return Observable.empty();
      }
      previous = lastPage;
    }
    // Called outside the lock so a blocking page function does not hold up next() or hasNext().
    return nextPage.call(previous);
  }

  /**
   * Keeps the state in step with one page load: a page that arrives becomes the last page, a load
   * that ends without a page means there are no more, and a failed load ends the paging.
   */
  private Observable<T> track(Observable<T> pageLoad, PublishSubject<Void> run) {
    // Per load: a load that emits a page and then completes is not the end of the list.
    AtomicBoolean received = new AtomicBoolean();
    return pageLoad
        .doOnNext(page -> {
          received.set(true);
          synchronized (this) {
            // A load of an earlier run never touches the state of the current one.
            if (requests == run) {
              lastPage = page;
              hasLastPage = true;
              loadingPage = false;
            }
          }
        })
        .doOnCompleted(() -> {
          synchronized (this) {
            if (requests == run && !received.get()) {
              // The empty Observable from finish() lands here.
              finished = true;
              loadingPage = false;
            }
          }
        })
        .doOnError(error -> {
          synchronized (this) {
            if (requests == run) {
              finished = true;
              loadingPage = false;
            }
          }
        });
  }
}
