/*
 * Glide model-loader factories for Uri models that split the work between ordinary URIs and the
 * app's unzip provider. The stream, file-descriptor and asset-file-descriptor factories each wrap
 * themselves in a MyUriLoader with the zip flag off, so authorities ending in ".unzipProvider" are
 * left to other loaders. The zip factory sets the flag on, so it claims only those URIs and hands
 * each one to ZipMediaDataLocalUriFetcher, which yields a ZipMediaDataSource.
 */
package io.prover.swypeid.gallery.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.UriLoader;

import io.prover.common.v1.zip.ZipMediaDataSource;

import java.io.InputStream;

public class MyGlideUriLoaders {

    public static class StreamFactory extends UriLoader.StreamFactory {
        public StreamFactory(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {

            // Passing this works because the parent factory also acts as the fetcher factory;
            // multiFactory is not used.
            return new MyUriLoader<InputStream>(this, false);
        }
    }

    public static class FileDescriptorFactory extends UriLoader.FileDescriptorFactory {
        public FileDescriptorFactory(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new MyUriLoader<ParcelFileDescriptor>(this, false);
        }
    }

    public static final class AssetFileDescriptorFactory
            implements ModelLoaderFactory<Uri, AssetFileDescriptor>, UriLoader.LocalUriFetcherFactory<AssetFileDescriptor> {

        private final ContentResolver contentResolver;

        public AssetFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(
                MultiModelLoaderFactory multiFactory) {

            // This class is both the loader factory and the fetcher factory, so the loader calls
            // back into build(Uri) below for each request.
            return new MyUriLoader<AssetFileDescriptor>(this, false);

        }

        @Override
        public DataFetcher<AssetFileDescriptor> build(Uri uri) {
            return new AssetFileDescriptorLocalUriFetcher(contentResolver, uri);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public static class ZipMediaDataSourceFactory
            implements ModelLoaderFactory<Uri, ZipMediaDataSource>, UriLoader.LocalUriFetcherFactory<ZipMediaDataSource>
    {

        private final Context context;
        private final ContentResolver contentResolver;

        public ZipMediaDataSourceFactory(Context context, ContentResolver resolver) {
            this.context = context;
            this.contentResolver = resolver;
        }

        @Override
        public ModelLoader<Uri, ZipMediaDataSource> build(MultiModelLoaderFactory multiFactory) {
            // True limits this loader to unzip-provider authorities, which the other three
            // factories turn away.
            return new MyUriLoader<ZipMediaDataSource>(this, true);
        }

        @Override
        public DataFetcher<ZipMediaDataSource> build(Uri uri) {
            // The context is passed on because the fetcher needs it to parse the zip entry out of
            // the URI.
            return new ZipMediaDataLocalUriFetcher(contentResolver, uri, this.context);
        }


        /**
         * Nothing is created here that outlives a build call, so teardown has nothing to release.
         */
        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
