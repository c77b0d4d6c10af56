/*
 * Glide fetcher that opens a ZipMediaDataSource for an unzip-provider URI by having
 * UnzipFileProvider parse the URI into an entry. LocalUriFetcher calls loadResource to get the
 * source and close to release it afterwards.
 */
package io.prover.swypeid.gallery.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.load.data.LocalUriFetcher;

import io.prover.common.v1.zip.ZipMediaDataSource;
import io.prover.swypeid.provider.UnzipFileProvider;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ZipMediaDataLocalUriFetcher extends LocalUriFetcher<ZipMediaDataSource> {

    private final Context context;

    public ZipMediaDataLocalUriFetcher(ContentResolver resolver, Uri uri, Context context) {
        super(resolver, uri);
        this.context = context;
    }

    @Override
    protected ZipMediaDataSource loadResource(Uri uri, ContentResolver resolver)
            throws FileNotFoundException {
        try {
            return UnzipFileProvider.parseEntry(uri, this.context).getZipMediaDatasource();
        } catch (IOException e) {
            Log.e("proverSwypeId", "loadResource: ", e);
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    protected void close(ZipMediaDataSource data) throws IOException {
        data.close();
    }

    @Override
    public Class<ZipMediaDataSource> getDataClass() {
        return ZipMediaDataSource.class;
    }
}
