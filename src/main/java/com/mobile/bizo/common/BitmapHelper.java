/*
 * Decodes an image into bitmaps the caller has already allocated, so loading never creates a new
 * full-size bitmap. Capacity is read from each bitmap's allocation, and the image is downsampled
 * by powers of two to fit. loadBitmap first reads the bounds. In the two-bitmap form, an oversized
 * image is then decoded tile by tile through a small reuse bitmap, and each tile is drawn scaled
 * into the full bitmap, with one whole-image decode as the fallback. Every pass reopens the stream
 * through a BitmapStreamObtainer, and the Downsampler classes supply the sample-size rules.
 */
package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
    /**
     * Must supply a fresh stream on each call. loadBitmap calls it once per decoding pass, up to
     * three times, and closes each stream itself.
     */
    public interface BitmapStreamObtainer {
        public InputStream openBitmapInputStream() throws NotAvailableException, IOException;
    }

    /**
     * Both reconfigure and inBitmap reuse need a mutable bitmap, so this fails early with
     * IllegalArgumentException instead.
     */
    protected static void checkBitmapMutable(Bitmap bitmap) {
        if(!bitmap.isMutable()) {
            throw new IllegalArgumentException("bitmap should be mutable");
        }
    }

    /**
     * Bytes per pixel for the listed configs: 4 for ARGB_8888, 2 for ARGB_4444 and RGB_565, 1 for
     * ALPHA_8, and -1 for any other config or a null one.
     */
    protected static int getBitmapPixelSize(Bitmap bitmap) {
        if(bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return 4;
        }
        else if(bitmap.getConfig() == Bitmap.Config.ARGB_4444 || bitmap.getConfig() == Bitmap.Config.RGB_565) {
            return 2;
        }
        else if(bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        else {
            return -1;
        }
    }
    
    public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
        return MaxSizeDownsampler.getMaxSizeSampleSize(width, height, maxPixels); 
    }
    
    public static int getMinSizeSampleSize(int width, int height, long maxPixels) {
        return MinSizeDownsampler.getMinSizeSampleSize(width, height, maxPixels); 
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadBitmap(Context context, final Uri uri, Bitmap fullBitmap, Bitmap reuseBitmap) throws IOException, IllegalArgumentException, RuntimeException {
        // Reopens the content Uri for each pass, so the Uri must stay readable for the whole call.
        BitmapStreamObtainer bitmapStreamObtainer = new BitmapStreamObtainer() {
            @Override
            public InputStream openBitmapInputStream() throws FileNotFoundException {
                return context.getContentResolver().openInputStream(uri);
            }
        };
        
        loadBitmap(bitmapStreamObtainer, fullBitmap, reuseBitmap);
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadBitmap(BitmapStreamObtainer bitmapStreamObtainer, Bitmap fullBitmap, Bitmap reuseBitmap) throws IOException, IllegalArgumentException, RuntimeException {
        // ONLY in Android 4.4+ versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            checkBitmapMutable(fullBitmap);
            checkBitmapMutable(reuseBitmap);
            
            // Capacity in ARGB_8888 pixels at four bytes each. A 1920x1080 ARGB_8888 allocation
            // holds 8,294,400 bytes, so maxPixels is 2,073,600. The reuse bitmap is measured the
            // same way.
            int maxPixels = fullBitmap.getAllocationByteCount() / 4;
            int reuseMaxPixels = reuseBitmap.getAllocationByteCount() / 4;

            BitmapFactory.Options optionsTmp = new BitmapFactory.Options();
            optionsTmp.inSampleSize = 1;
            optionsTmp.inJustDecodeBounds = true;
            // A bounds-only pass that reads the size without allocating pixels. Each decode opens
            // a new stream because the earlier one has been consumed, and closes it after use.
            try (InputStream inputStream = bitmapStreamObtainer.openBitmapInputStream()) {
                BitmapFactory.decodeStream(inputStream, null, optionsTmp);
            }

            // BitmapFactory sets the out sizes to -1 when it cannot read the header, and this
            // check turns that into an IOException.
            if ((optionsTmp.outHeight >= 0) && (optionsTmp.outWidth >= 0))
            {
                BitmapFactory.Options optionsDecodeBitmap = new BitmapFactory.Options();
                optionsDecodeBitmap.inSampleSize = 1;
                optionsDecodeBitmap.inJustDecodeBounds = false;
                optionsDecodeBitmap.inMutable = true;

                // Calculate the size of the original image.
                Point origSize = new Point(optionsTmp.outWidth, optionsTmp.outHeight);
                // Images that already fit fullBitmap's capacity skip the tiles and go straight to
                // the whole-image decode.
                if (origSize.x * origSize.y > maxPixels)
                {
                    // Subsample the original image, keeping it at least as large as the target bitmap
                    optionsDecodeBitmap.inSampleSize = getMinSizeSampleSize(origSize.x, origSize.y, maxPixels);
                    // Example: an 8000x6000 image has 48,000,000 pixels. With maxPixels 2,073,600
                    // the ratio is about 23.15, its square root 4.81, and the floor of its log2 is
                    // 2. So inSampleSize is 4, and the subsampled image is 2000x1500, which is
                    // 3,000,000 pixels.
                    int subsampledWidth = origSize.x / optionsDecodeBitmap.inSampleSize;
                    int subsampledHeight = origSize.y / optionsDecodeBitmap.inSampleSize;

                    // number of tiles per side, so that a single subsampled tile fits in the reuse bitmap
                    int tilesPerSide = getMaxSizeSampleSize(subsampledWidth, subsampledHeight, reuseMaxPixels);

                    // size of a single tile in the original image
                    Point tileSize = new Point((origSize.x + tilesPerSide - 1) / tilesPerSide, (origSize.y + tilesPerSide - 1) / tilesPerSide); //ceil(x/y)

                    // Do the decoding in-place (otherwise it generates a new bitmap instead of reusing the input)
                    optionsDecodeBitmap.inBitmap = reuseBitmap;

                    // reconfigura el bitmap grande, para mantener 'proporcion' con la imagen
                    double decodeBitmapRatio = Math.sqrt((float) maxPixels / (float)(origSize.x * origSize.y));
                    // Scales the image by sqrt(maxPixels / image pixels), which keeps the aspect
                    // ratio within capacity. For 8000x6000 and 2,073,600 the factor is about
                    // 0.2078, giving 1662x1247 after truncation.
                    fullBitmap.reconfigure((int)(origSize.x * decodeBitmapRatio), (int)(origSize.y * decodeBitmapRatio), Bitmap.Config.ARGB_8888);
                    // Destination cells use the same tilesPerSide grid with rounded-up sizes, here
                    // 831x624, so source tile (x, y) lands in cell (x, y) of fullBitmap.
                    int fullBitmapTileWidth = (fullBitmap.getWidth() + tilesPerSide - 1) / tilesPerSide;
                    int fullBitmapTileHeight = (fullBitmap.getHeight() + tilesPerSide - 1) / tilesPerSide;

                    Point fullBitmapTileSize = new Point(fullBitmapTileWidth, fullBitmapTileHeight);
                    // configura canvas de grande bitmap
                    Canvas canvas = new Canvas(fullBitmap);
                    // Clears fullBitmap to transparent with SRC mode so none of its earlier
                    // contents remain anywhere the tiles do not cover.
                    canvas.drawColor(0, PorterDuff.Mode.SRC);

                    BitmapRegionDecoder decoder = null;
                    try (InputStream inputStream = bitmapStreamObtainer.openBitmapInputStream()) {
                        // Any exception here, including the two IOExceptions below, drops through
                        // to the whole-image decode. The stream is closed, and the finally block
                        // recycles the decoder and detaches the canvas from fullBitmap, either way.
                        decoder = BitmapRegionDecoder.newInstance(inputStream, true);

                        // do each region of the image separately
                        for (int x = 0; x < tilesPerSide; x++)
                        {
                            // Continuing the example with a 1024x1024 reuse bitmap (1,048,576
                            // pixels), tilesPerSide is 2. Four source tiles of 4000x3000 then
                            // decode at sample 4 to 1000x750, which fits the reuse bitmap.
                            for (int y = 0; y < tilesPerSide; y++)
                            {
                                // Source tiles use the rounded-up tileSize. The last tile is
                                // clipped to the image bounds.
                                Rect currentTile = new Rect(x * tileSize.x, y * tileSize.y, Math.min((x + 1) * tileSize.x, origSize.x), Math.min((y + 1) * tileSize.y, origSize.y));

                                // reconfigure our reused, previously allocated bitmap, in place, with the right size
                                reuseBitmap.reconfigure(currentTile.width() / optionsDecodeBitmap.inSampleSize, currentTile.height() / optionsDecodeBitmap.inSampleSize, reuseBitmap.getConfig());

                                // do subsampling
                                Bitmap bitmap = decoder.decodeRegion(currentTile, optionsDecodeBitmap);
                                if (bitmap == null) {
                                    throw new IOException("Could not decode region");
                                }

                                // check that the returned bitmap equals our reuse bitmap, if not, something went wrong, do it the normal way
                                if (reuseBitmap != bitmap) {
                                    throw new IOException("Region in-place decoding failed");
                                }

                                // The last destination cells are clipped to fullBitmap's edges,
                                // matching the clipped last source tile. drawBitmap then scales
                                // each decoded 1000x750 tile into its 831x624 cell.
                                Rect resizedTile = new Rect(x * fullBitmapTileSize.x, y * fullBitmapTileSize.y, Math.min((x + 1) * fullBitmapTileSize.x, fullBitmap.getWidth()), Math.min((y + 1) * fullBitmapTileSize.y, fullBitmap.getHeight()));
                                // draw the tile into the full bitmap
                                canvas.drawBitmap(reuseBitmap, null, resizedTile, null);
                            }
                        }
                        // Success returns here. The finally block still runs, so the decoder is
                        // recycled and the canvas detached before leaving.
                        return;
                    } catch (Exception e) {
                        android.util.Log.e("BitmapHelper", "Failed to decode by regions, decoding normally");
                    } finally {
                        if (decoder != null) {
                            decoder.recycle();
                        }
                        canvas.setBitmap(null);
                    }                
                } 

                // decode the whole image at once
                int sizeLimitationSampleSize = getMaxSizeSampleSize(origSize.x, origSize.y, maxPixels);
                int reuseBitmapSizeSampleSize = getMaxSizeSampleSize(origSize.x, origSize.y, reuseMaxPixels);

                // Each sample size is the smallest power of two that fits its bitmap. The reuse
                // bitmap is the target only when it allows a smaller sample size, meaning more
                // detail, and its result is then scaled into fullBitmap. An image that fits
                // fullBitmap gives sizeLimitationSampleSize 1, which always selects fullBitmap.
                final boolean setReuseBitmap = reuseBitmapSizeSampleSize < sizeLimitationSampleSize;
                if (setReuseBitmap) {
                    optionsDecodeBitmap.inSampleSize = reuseBitmapSizeSampleSize;
                    optionsDecodeBitmap.inBitmap = reuseBitmap;
                } else { 
                    optionsDecodeBitmap.inSampleSize = sizeLimitationSampleSize;
                    // decodeStream reshapes fullBitmap when the decoded image fits its allocation.
                    // If it does not fit, the IllegalArgumentException caught below becomes an
                    // IOException.
                    optionsDecodeBitmap.inBitmap = fullBitmap;
                }

                IOException exception = null;
                
                try (InputStream inputStream = bitmapStreamObtainer.openBitmapInputStream())
                {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, optionsDecodeBitmap);
                    
                    if(bitmap == null)
                        exception = new IOException("decodeStream returned null with inBitmap set");
                    else
                    {
                        if(setReuseBitmap)
                        {                            
                            // The min with 1.0 stops upscaling. When the image already fits
                            // maxPixels the ratio would exceed 1, so fullBitmap takes the original
                            // dimensions instead.
                            double decodeBitmapRatio = Math.min(Math.sqrt((float) maxPixels / (float)(origSize.x * origSize.y)), 1.0);
                            fullBitmap.reconfigure((int)(origSize.x * decodeBitmapRatio), (int)(origSize.y * decodeBitmapRatio), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(fullBitmap);
                            canvas.drawColor(0, PorterDuff.Mode.SRC);
                            int fullBitmapX = fullBitmap.getWidth();
                            int fullBitmapY = fullBitmap.getHeight();
                            Rect destRect = new Rect(0, 0, fullBitmapX, fullBitmapY);
                            canvas.drawBitmap(bitmap, null, destRect, null);
                            canvas.setBitmap(null);
                        }
                    }                            
                }
                catch(IllegalArgumentException e) {
                    android.util.Log.e("test", "Could not decode to allocated bitmap", e);
                    exception = new IOException(e);
                }
                
                // Decoding failures are gathered into one IOException thrown here. An IOException
                // raised while opening the stream is not caught and propagates as is.
                if(exception != null)
                    throw exception;
            }
            else
            {
                throw new IOException("Could not decode bitmap bounds");
            }
        }
        else
            throw new RuntimeException("Android 4.4+ required");
    }
    
    /**
     * Single-bitmap variant: there is no tiling and no reuse bitmap, and the image is decoded once
     * at the sample size that fits fullBitmap's capacity.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)    
    public static void loadBitmap(BitmapStreamObtainer bitmapStreamObtainer, Bitmap fullBitmap) throws IOException, IllegalArgumentException, RuntimeException {
        // ONLY in Android 4.4+ versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            checkBitmapMutable(fullBitmap);
            
            int maxPixels = fullBitmap.getAllocationByteCount() / 4;

            BitmapFactory.Options optionsTmp = new BitmapFactory.Options();
            optionsTmp.inSampleSize = 1;
            optionsTmp.inJustDecodeBounds = true;
            try (InputStream inputStream = bitmapStreamObtainer.openBitmapInputStream()) {
                BitmapFactory.decodeStream(inputStream, null, optionsTmp);
            }

            if ((optionsTmp.outHeight >= 0) && (optionsTmp.outWidth >= 0))
            {
                BitmapFactory.Options optionsDecodeBitmap = new BitmapFactory.Options();
                optionsDecodeBitmap.inSampleSize = 1;
                optionsDecodeBitmap.inJustDecodeBounds = false;
                optionsDecodeBitmap.inMutable = true;

                // Calculate the size of the original image.
                Point origSize = new Point(optionsTmp.outWidth, optionsTmp.outHeight);

                int sizeLimitationSampleSize = getMaxSizeSampleSize(origSize.x, origSize.y, maxPixels);

                optionsDecodeBitmap.inSampleSize = sizeLimitationSampleSize;
                // fullBitmap is reconfigured to the subsampled size before decoding. Example:
                // 4000x3000 with maxPixels 2,073,600 gives a ratio of about 5.79, square root
                // 2.41, ceil of log2 2, so sample 4 and 1000x750.
                fullBitmap.reconfigure(
                        origSize.x / optionsDecodeBitmap.inSampleSize,
                        origSize.y / optionsDecodeBitmap.inSampleSize,
                        Bitmap.Config.ARGB_8888);
                optionsDecodeBitmap.inBitmap = fullBitmap;

                IOException exception = null;
                
                try (InputStream inputStream = bitmapStreamObtainer.openBitmapInputStream())
                {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, optionsDecodeBitmap);
                    if(bitmap == null) {
                        exception = new IOException("decodeStream returned null with inBitmap set");
                    }
                }
                catch(IllegalArgumentException e) {
                    android.util.Log.e("test", "Could not decode to allocated bitmap", e);
                    exception = new IOException(e);
                }
                if(exception != null)
                    throw exception;
            } else {
                throw new IOException("Could not decode bitmap bounds");
            }
        } else
            throw new RuntimeException("Android 4.4+ required");
    }    
    
    /**
     * Ignores the dimensions and always returns the sample size given at construction.
     */
    public static class ConstantDownsampler implements Downsampler {
        public final int sampleSize;
        
        public ConstantDownsampler(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        @Override
        public int getSampleSize(int width, int height) {
            return sampleSize;
        }
    }
    
    /**
     * Maps image dimensions to a BitmapFactory inSampleSize.
     */
    public interface Downsampler {
        public int getSampleSize(int width, int height);
    }
    
    public static class MaxSizeDownsampler implements Downsampler {
        /**
         * Pixel budget that every getSampleSize call passes to getMaxSizeSampleSize.
         */
        private long maxPixels;

        public MaxSizeDownsampler(long maxPixels) {
            this.maxPixels = maxPixels;
        }

        /**
         * Taking Util.log2 as a base-2 logarithm, this is the smallest power of two s, at least 1,
         * such that the image reduced by s per side has at most maxPixels pixels. Example:
         * 4000x3000 with 1,000,000 gives sqrt(12) about 3.46, log2 about 1.79, ceil 2, so 4 and
         * 1000x750. An image within the limit gives 1.
         */
        public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
            return Math.max(1, (int) Math.pow(2, Math.ceil(Util
                    .log2(Math.sqrt((double) width * (double) height / (double) maxPixels)))));
        }
        
        @Override
        public int getSampleSize(int width, int height) {
            return getMaxSizeSampleSize(width, height, maxPixels);
        }
    }
    
    public static class MinSizeDownsampler implements Downsampler {
        /**
         * Pixel floor that every getSampleSize call passes to getMinSizeSampleSize.
         */
        private long minPixels;

        public MinSizeDownsampler(long minPixels) {
            this.minPixels = minPixels;
        }

        /**
         * Uses floor instead of ceil, giving the largest power of two, at least 1, that still
         * leaves at least minPixels pixels. Example: 4000x3000 with 1,000,000 gives floor(1.79) =
         * 1, so 2 and 2000x1500, which is 3,000,000 pixels. Sample 4 would drop below the limit.
         */
        public static int getMinSizeSampleSize(int width, int height, long minPixels) {
            return Math.max(1, (int) Math.pow(2, Math.floor(Util
                    .log2(Math.sqrt((double) width * (double) height / (double) minPixels)))));
        }
        
        @Override
        public int getSampleSize(int width, int height) {
            return getMinSizeSampleSize(width, height, minPixels);
        }
    }
}
