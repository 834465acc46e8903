/*
 * Cuts card backs, card faces and stack backgrounds out of three sprite-sheet bitmaps for the card
 * views. Each sheet is decoded lazily on first request and kept; if decoding yields null a plain
 * rounded-rectangle grid of the same layout is drawn instead. Cell size is the sheet size divided
 * by its fixed column and row counts, and each getter crops cell (x, y) into a new bitmap. The
 * face sheet is decoded again whenever the card theme in CardEngine.settings changes, so settings
 * must exist first.
 */
package com.dorlara.app.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorlara.app.R;

public class CardImageFactory {

    static int CARD_BACK_COLUMNS = 10;
    private Bitmap cardBackSheet;
    int cardBackHeight;
    int cardBackWidth;
    private Bitmap cardFaceSheet;
    int cardFaceHeight;
    int cardFaceWidth;
    private int cachedThemeKey;
    private Resources resources;
    private Bitmap stackBgSheet;
    int stackBgHeight;
    int stackBgWidth;

    public boolean isReady() {
        // True once setResources has run; CardEngine.init uses it to set resources only once.
        return this.resources != null;
    }

    public Bitmap getCardBack(int x, int y) {
        if (this.cardBackSheet == null) {
            this.cardBackSheet = BitmapFactory.decodeResource(this.resources, R.drawable.backgrounds_cards);
            if (this.cardBackSheet == null) {
                this.cardBackSheet = createFallbackSheet(CARD_BACK_COLUMNS, 4, true);
            }
            // Cell size comes from the actual sheet, e.g. the 720x416 fallback over 10 columns and
            // 4 rows gives 72x104 cells, so getCardBack(3, 1) crops from x 216, y 104.
            this.cardBackWidth = this.cardBackSheet.getWidth() / CARD_BACK_COLUMNS;
            this.cardBackHeight = this.cardBackSheet.getHeight() / 4;
        }
        return Bitmap.createBitmap(this.cardBackSheet, this.cardBackWidth * x, this.cardBackHeight * y, this.cardBackWidth, this.cardBackHeight);
    }

    public Bitmap getCardFace(int x, int y) {
        // A differing theme key forces a fresh decode and new cell sizes before cropping.
        if (this.cardFaceSheet == null || this.cachedThemeKey != CardEngine.settings.getCardTheme()) {
            this.cachedThemeKey = CardEngine.settings.getCardTheme();
            this.cardFaceSheet = BitmapFactory.decodeResource(this.resources, R.drawable.cards_poker);
            if (this.cardFaceSheet == null) {
                this.cardFaceSheet = createFallbackSheet(13, 6, false);
            }
            this.cardFaceWidth = this.cardFaceSheet.getWidth() / 13;
            this.cardFaceHeight = this.cardFaceSheet.getHeight() / 6;
        }
        // x must be below 13 and y below 6, or the crop leaves the sheet and createBitmap throws.
        return Bitmap.createBitmap(this.cardFaceSheet, this.cardFaceWidth * x, this.cardFaceHeight * y, this.cardFaceWidth, this.cardFaceHeight);
    }

    public Bitmap getStackBackground(int x, int y) {
        if (this.stackBgSheet == null) {
            this.stackBgSheet = BitmapFactory.decodeResource(this.resources, R.drawable.backgrounds_stacks);
            if (this.stackBgSheet == null) {
                this.stackBgSheet = createFallbackSheet(9, 2, true);
            }
            this.stackBgWidth = this.stackBgSheet.getWidth() / 9;
            this.stackBgHeight = this.stackBgSheet.getHeight() / 2;
        }
        return Bitmap.createBitmap(this.stackBgSheet, this.stackBgWidth * x, this.stackBgHeight * y, this.stackBgWidth, this.stackBgHeight);
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    private Bitmap createFallbackSheet(int columns, int rows, boolean backSide) {
        // Each fallback cell is 72x104 pixels; backSide picks a red fill instead of white, with a
        // light gray outline inset 2 pixels.
        Bitmap bitmap = Bitmap.createBitmap(72 * columns, 104 * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int left = c * 72;
                int top = r * 104;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(backSide ? Color.rgb(220, 45, 45) : Color.WHITE);
                canvas.drawRoundRect(left + 2, top + 2, (left + 72) - 2, (top + 104) - 2, 6.0f, 6.0f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.0f);
                paint.setColor(Color.LTGRAY);
                canvas.drawRoundRect(left + 2, top + 2, (left + 72) - 2, (top + 104) - 2, 6.0f, 6.0f, paint);
            }
        }
        return bitmap;
    }
}
