/*
 * Draws the QR code of a text with dark square modules on whole pixels, scaled to fill the view
 * including the quiet zone. An empty text draws nothing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrCodeView extends View {
    private final BitMatrix matrix;
    private final Paint paint = new Paint();

    public QrCodeView(Context ctx, String text) {
        super(ctx);
        BitMatrix m = null;
        if (!text.isEmpty()) {
            try {
                m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            } catch (WriterException e) {
                throw new IllegalArgumentException(e);
            }
        }
        matrix = m;
        paint.setColor(0xFF0F1B2D);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (matrix == null) return;
        float cw = getWidth() / (float) matrix.getWidth();
        float ch = getHeight() / (float) matrix.getHeight();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) canvas.drawRect(Math.round(x * cw), Math.round(y * ch), Math.round((x + 1) * cw), Math.round((y + 1) * ch), paint);
            }
        }
    }
}
