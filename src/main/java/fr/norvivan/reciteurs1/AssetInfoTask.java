/*
 * Background load step that opens a bundled track through its descriptor and wraps the retriever's
 * tags in TrackTags.
 */
package fr.norvivan.reciteurs1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled track from its AssetFileDescriptor, which it closes. */
class AssetInfoTask extends BackgroundLoadTask<AssetFileDescriptor, TrackTags> {

    AssetInfoTask(AsyncTaskCallback<TrackTags> callback) {
        super(callback);
    }

    @Override
    TrackTags load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length mark out the track inside the file the descriptor belongs to.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackTags(retriever);
        } finally {
            // The finally block runs on success and on failure alike, so both objects are released
            // even when setDataSource throws.
            retriever.release();
            asset.close();
        }
    }
}
