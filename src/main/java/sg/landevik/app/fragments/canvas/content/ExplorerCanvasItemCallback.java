/*
 * Lists the events a canvas page reports, as start, success and failure for four loads: the page
 * item, the first feed, more posts and new posts. Success for new posts carries how many arrived.
 */
package sg.landevik.app.fragments.canvas.content;

public interface ExplorerCanvasItemCallback {
  void onLoadPageItem(CanvasBaseItemFragment item);
  void onPageItemLoaded(CanvasBaseItemFragment item);
  void onLoadPageFeed(CanvasBaseItemFragment item);
  void onPageFeedLoaded(CanvasBaseItemFragment item, boolean anyNew);
  void onLoadPageFeedMore(CanvasBaseItemFragment item);
  void onPageFeedMoreLoaded(CanvasBaseItemFragment item);
  void onLoadPageFeedNew(CanvasBaseItemFragment item);
  void onPageFeedNewLoaded(CanvasBaseItemFragment item, int countNew);
  void onLoadPageItemLoadFailed(CanvasBaseItemFragment item);
  void onLoadPageFeedLoadFailed(CanvasBaseItemFragment item);
  void onLoadPageFeedMoreFailed(CanvasBaseItemFragment item);
  void onLoadPageFeedNewFailed(CanvasBaseItemFragment item);
}
