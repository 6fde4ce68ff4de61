/*
 * Static helpers for drawing launcher icons and decoding stored icons. The size statics start at
 * -1, and createIconBitmap fills them from the app_icon_size dimension on its first call.
 * createIconBitmap scales a drawable into a square bitmap and centres it, using a canvas shared
 * across threads under a lock. The two folder methods draw up to four child drawables into the
 * quadrants of a background on new canvases, and they read the texture size without initialising
 * it. The remaining helpers pack row data into Object arrays, encode bitmaps as PNG bytes, decode
 * stored blobs at a reduced sample size, and map label ids to background drawables.
 */
package com.valterio.ca.taskbar2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class Utilities {

    /**
     * Target icon size in pixels, where -1 means not yet read. The folder-icon methods use the
     * texture sizes without loading them, so createIconBitmap must have run once before they are
     * called.
     */
    private static int sIconWidth = -1;
    private static int sIconHeight = -1;
    private static int sIconTextureWidth = -1;
    private static int sIconTextureHeight = -1;

    /**
     * Scratch state shared by all callers and guarded by synchronized (sCanvas) in
     * createIconBitmap. sOldBounds holds a drawable's bounds while it is drawn, so they can be put
     * back afterwards.
     */
    private static final Rect sOldBounds = new Rect();
    private static final Canvas sCanvas = new Canvas();

    static int[] sColors = { 0xffff0000, 0xff00ff00, 0xff0000ff };
    static int sColorIndex = 0;

    static {

        // PaintFlagsDrawFilter clears DITHER_FLAG and sets FILTER_BITMAP_FLAG on every paint used
        // on this canvas, so scaled icons are filtered and not dithered.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Returns a bitmap of the icon, sized for the app icon dimension and
     * centered on the icon texture.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        // The lock covers the lazy size setup, the shared canvas and sOldBounds, so concurrent
        // callers cannot draw into each other's bitmap.
        synchronized (sCanvas) { // we share the statics :-(

            if (sIconWidth == -1) {
                initStatics(context);
            }

            int width = sIconWidth;
            int height = sIconHeight;
            Log.d("taskbar", "icon size is: " + height);
            // A PaintDrawable's intrinsic size is forced to the target, so the intrinsic-size
            // branch below leaves width and height unchanged for it.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // With no density set, the drawable would report its raw pixel size; setting the
                // display density makes getIntrinsicWidth scale to the screen.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources()
                            .getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            // Drawables with no intrinsic size report values of 0 or less, so they skip this block
            // and are stretched to the full target size.
            if (sourceWidth > 0 && sourceHeight > 0) {
                // There are intrinsic sizes.
                if (width < sourceWidth || height < sourceHeight) {
                    // It's too big, scale it down.
                    final float ratio = (float) sourceWidth / sourceHeight;
                    // Aspect ratio is kept by shrinking the shorter side. A 48x48 target with a
                    // 96x64 source gives a ratio of 1.5, a width of 48 and a height of 32. A
                    // square source matches neither branch and stays 48x48.
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                } else if (sourceWidth < width && sourceHeight < height) {
                    // It's small, use the size they gave us.
                    width = sourceWidth;
                    height = sourceHeight;
                }
            }

            final int textureWidth = sIconTextureWidth;
            final int textureHeight = sIconTextureHeight;
            final Bitmap bitmap = Bitmap.createBitmap(textureWidth,
                    textureHeight, Bitmap.Config.ARGB_4444);
            final Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);
            // Centres the icon in the texture: a 48x32 icon in a 48x48 texture gets left 0 and top
            // 8.
            final int left = (textureWidth - width) / 2;
            final int top = (textureHeight - height) / 2;

            // Bounds are restored after drawing, so the caller's drawable keeps the layout it had.
            sOldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
            icon.setBounds(sOldBounds);

            return bitmap;
        }
    }

    private static void initStatics(Context context) {
        final Resources resources = context.getResources();

        // Icon and texture share one square size, so the only padding is the centring of a smaller
        // icon.
        sIconWidth = sIconHeight = (int) resources
                .getDimension(R.dimen.app_icon_size);
        sIconTextureWidth = sIconTextureHeight = sIconWidth;

    }

    /**
     * With exactly two children (count 2 and folder[1] set), draws the folder background with
     * folder[0] top-left and folder[1] top-right. Otherwise it draws info.icon as the background,
     * then the slots in order up to the first null, at most four.
     */
    public static BitmapDrawable makeFolderIcon(ApplicationInfo info,
            Context context) {

        final Rect mOldBounds = new Rect();

        final Bitmap bitmap = Bitmap.createBitmap(sIconTextureWidth,
                sIconTextureHeight, Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);

        // This filter only clears dithering; bitmap filtering is left as each paint has it.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        Drawable bkg;
        if (info.count == 2 && info.folder[1] != null) {
            bkg = context.getResources().getDrawable(R.drawable.folder);
        } else {
            bkg = info.icon;
        }
        bkg.setBounds(0, 0, sIconTextureWidth, sIconTextureHeight);

        bkg.draw(canvas);

        if (info.count == 2 && info.folder[1] != null) {
            mOldBounds.set(info.folder[0].getBounds());
            Drawable slot = info.folder[0];
            // Each quadrant keeps a 5-pixel margin. With a 48-pixel texture, top-left is
            // (5,5)-(19,19) and top-right is (29,5)-(43,19).
            slot.setBounds(5, 5, sIconTextureWidth / 2 - 5,
                    sIconTextureHeight / 2 - 5);
            slot.draw(canvas);
            slot.setBounds(mOldBounds);

            mOldBounds.set(info.folder[1].getBounds());
            slot = info.folder[1];
            slot.setBounds(sIconTextureWidth / 2 + 5, 5,
                    sIconTextureWidth - 5, sIconTextureHeight / 2 - 5);
            slot.draw(canvas);
            slot.setBounds(mOldBounds);

        } else {
            // The quadrant depends on info.count, not on x, so every slot drawn here gets the same
            // bounds. Count 1 gives top-left, 2 top-right, 3 bottom-left and 4 bottom-right; any
            // other count draws each slot at its own bounds.
            for (int x = 0; x < 4; x++) {
                Drawable slot = info.folder[x];
                if (slot == null) {
                    break;
                }
                mOldBounds.set(slot.getBounds());

                if (info.count - 1 == 0) {
                    slot.setBounds(5, 5, sIconTextureWidth / 2 - 5,
                            sIconTextureHeight / 2 - 5);
                } else if (info.count - 1 == 1) {

                    slot.setBounds(sIconTextureWidth / 2 + 5, 5,
                            sIconTextureWidth - 5, sIconTextureHeight / 2 - 5);
                } else if (info.count - 1 == 2) {
                    slot.setBounds(5, sIconTextureHeight / 2 + 5,
                            sIconTextureWidth / 2 - 5, sIconTextureHeight - 5);
                } else if (info.count - 1 == 3) {
                    slot.setBounds(sIconTextureWidth / 2 + 5,
                            sIconTextureHeight / 2 + 5, sIconTextureWidth - 5,
                            sIconTextureHeight - 5);
                }
                slot.draw(canvas);
                slot.setBounds(mOldBounds);
            }

        }
        // The slots are replaced after drawing, so info keeps no child drawables and the next
        // composition starts from an empty four-element array.
        info.folder = new Drawable[4];

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Unlike makeFolderIcon, this always uses the folder background and puts slot x in quadrant x
     * (top-left, top-right, bottom-left, bottom-right), stopping at the first null slot.
     */
    public static BitmapDrawable makeFolderIconFromRearrange(
            ApplicationInfo info, Context context) {

        final Rect mOldBounds = new Rect();

        final Bitmap bitmap = Bitmap.createBitmap(sIconTextureWidth,
                sIconTextureHeight, Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        final Drawable bkg = context.getResources().getDrawable(
                R.drawable.folder);

        bkg.setBounds(0, 0, sIconTextureWidth, sIconTextureHeight);

        bkg.draw(canvas);
        int x;
        for (x = 0; x < 4; x++) {
            Drawable slot = info.folder[x];
            if (slot == null) {
                break;
            }
            mOldBounds.set(slot.getBounds());

            if (x == 0) {
                slot.setBounds(5, 5, sIconTextureWidth / 2 - 5,
                        sIconTextureHeight / 2 - 5);
            } else if (x == 1) {

                slot.setBounds(sIconTextureWidth / 2 + 5, 5,
                        sIconTextureWidth - 5, sIconTextureHeight / 2 - 5);
            } else if (x == 2) {
                slot.setBounds(5, sIconTextureHeight / 2 + 5,
                        sIconTextureWidth / 2 - 5, sIconTextureHeight - 5);
            } else if (x == 3) {
                slot.setBounds(sIconTextureWidth / 2 + 5,
                        sIconTextureHeight / 2 + 5, sIconTextureWidth - 5,
                        sIconTextureHeight - 5);
            }
            slot.draw(canvas);
            slot.setBounds(mOldBounds);
        }

        // As in makeFolderIcon, info's slots are emptied once they have been drawn.
        info.folder = new Drawable[4];

        return new BitmapDrawable(context.getResources(), bitmap);

    }

    /**
     * Each makeData overload packs its arguments into an Object array in argument order; this one
     * leaves the second element null.
     */
    public static Object[] makeData(String data) {
        return new Object[] { data, null };
    }

    public static Object[] makeData(String data, byte[] icon) {
        return new Object[] { data, icon };
    }

    public static Object[] makeData(String data, String text) {
        return new Object[] { data, text };
    }

    /**
     * The three int ids are autoboxed to Integer inside the array.
     */
    public static Object[] makeData(tagContentValue value, int firstId,
            int secondId, int labelID) {
        return new Object[] { value, firstId, secondId, labelID };
    }

    public static byte[] drawable2ByteArray(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; blog2Drawable can decode the
        // resulting bytes back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Returns the down-sampling factor from the raw bounds in options. It is 1 when the image
     * fits, otherwise the shorter raw side divided by its requested side and rounded. A 192x96
     * image against 48x48 gives round(96/48) = 2, and 60x60 gives round(1.25) = 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // A very flat image can round to 0: 100x20 against 48 gives round(0.42) = 0, which
            // BitmapFactory treats the same as 1.
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Maps a label id to its background drawable. Ids 1 to 31 each pick a category, and 6 and 100
     * both give the default background. Any other id, including 0 and negatives, gives the
     * add-more background.
     */
    public static Drawable getLabeIcon(int lableID, Context mContext) {
        Drawable icon;

        switch (lableID) {
        case 1:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_all_apps_normal);
            break;
        case 2:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_books_normal);
            break;
        case 3:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_calendar_normal);
            break;
        case 4:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_camera_normal);
            break;
        case 5:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_communication_normal);
            break;
        case 6:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_default_normal);
            break;
        case 7:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_email_normal);
            break;
        case 8:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_entertainment_normal);
            break;
        case 9:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_favourite_normal);
            break;
        case 10:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_shopping_normal);
            break;
        case 11:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_game_normal);
            break;
        case 12:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_gps_normal);
            break;
        case 13:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_health_normal);
            break;
        case 14:
            icon = mContext.getResources().getDrawable(R.drawable.bkg_im_normal);
            break;
        case 15:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_internet_normal);
            break;
        case 16:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_media_normal);
            break;
        case 17:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_money_normal);
            break;
        case 18:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_music_normal);
            break;
        case 19:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_office_normal);
            break;
        case 20:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_phone_normal);
            break;
        case 21:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_reader_normal);
            break;
        case 22:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_rss_normal);
            break;
        case 23:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_sdcard_normal);
            break;
        case 24:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_social_normal);
            break;
        case 25:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_sports_normal);
            break;
        case 26:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_task_normal);
            break;
        case 27:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_tools_normal);
            break;
        case 28:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_travel_normal);
            break;
        case 29:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_video_normal);
            break;
        case 30:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_weather_normal);
            break;
        case 31:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_widget_normal);
            break;
        case 100:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_default_normal);
            break;
        default:
            icon = mContext.getResources().getDrawable(
                    R.drawable.bkg_add_more_normal);

        }

        return icon;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
     * outHeight; calculateInSampleSize turns these into a factor against app_icon_size, and the
     * second pass decodes the sampled bitmap.
     */
    public static Drawable blog2Drawable(byte[] blob, Context mContext) {
        Bitmap bitmap = null;
        if (blob != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
            options.inSampleSize = Utilities.calculateInSampleSize(
                    options,
                    (int) mContext.getResources().getDimension(
                            R.dimen.app_icon_size),
                    (int) mContext.getResources().getDimension(
                            R.dimen.app_icon_size));
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length,
                    options);
        }

        BitmapDrawable dra = null;
        // A null blob and bytes that BitmapFactory cannot decode both end here, so callers receive
        // null instead of a drawable.
        if (bitmap == null) {
            Log.d("taskbar2", "bitmap decode is null");
            return dra;
        }
        dra = new BitmapDrawable(mContext.getResources(), bitmap);

        return dra;
    }
}
