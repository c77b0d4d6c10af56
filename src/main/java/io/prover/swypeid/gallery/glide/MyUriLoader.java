/*
 * A UriLoader whose handles check splits URIs by authority suffix, so an unzip-provider URI is
 * accepted only by a loader built with the zip flag.
 */
package io.prover.swypeid.gallery.glide;

import android.net.Uri;

import com.bumptech.glide.load.model.UriLoader;

public class MyUriLoader<Data> extends UriLoader<Data> {

    private final boolean isForMyZipProvider;

    public MyUriLoader(UriLoader.LocalUriFetcherFactory<Data> factory, boolean isForMyZipProvider) {
        super(factory);
        this.isForMyZipProvider = isForMyZipProvider;
    }

    @Override
    public boolean handles(Uri uri) {
        if (isForMyZipProvider) {
            return uri.getAuthority().endsWith(".unzipProvider");
        } else {
            // Plain loaders reject zip URIs before the parent's scheme check; for example, a
            // content URI with authority "x.unzipProvider" goes only to the zip loader.
            if (uri.getAuthority().endsWith(".unzipProvider")) {
                return false;
            } else {
                return super.handles(uri);
            }
        }
    }
}
