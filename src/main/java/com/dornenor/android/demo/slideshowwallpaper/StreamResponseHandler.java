/*
 * Handles an HTTP response by passing its entity's content stream to the static
 * PhotoLoader.readFeed, then advancing PhotoLoader.feedOffset by 200. It always returns null, and
 * an IOException from reading propagates to the caller.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

final class StreamResponseHandler implements ResponseHandler {
    final PhotoLoader loader;

    StreamResponseHandler(PhotoLoader photoLoader) {
        this.loader = photoLoader;
    }

    @Override
    public final Object handleResponse(HttpResponse httpResponse) throws IOException {
        PhotoLoader.readFeed(httpResponse.getEntity().getContent());
        PhotoLoader.feedOffset += 200;
        return null;
    }
}
