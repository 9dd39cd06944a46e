/*
 * A live-stream info callback. A result is passed to the activity's showTrackInfo together with
 * the audio item, while an error only records the returned HTML.
 */
package fr.norvivan.reciteurs1;

final class TrackInfoResultCallback implements LiveStreamInfoTask.ResultCallback {

  final Audio28622 activity;
  final AudioItem audioItem;

  TrackInfoResultCallback(Audio28622 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem  = audioItem;
  }

  @Override
  public final void onResult(StreamMetadata shoutcastTrackInfo) {
    this.activity.showTrackInfo(this.audioItem, shoutcastTrackInfo);
  }

  @Override
  public final void onError(String badHtml, int resultCode) {
    switch (resultCode) {
    default:
      break;

    // Only result codes -1 and -3 keep the HTML on the activity; any other code is ignored.
    case -3: 
    case -1: 
      this.activity.lastBadHtml = badHtml;
      break;
    }
  }
}
