/*
 * Drives a 58 mm printer over USB. start powers it, waits for the device and sends a start
 * command. Every later request is framed into a command packet, sent by bulk transfer, and its
 * reply is decoded after a 16-byte header. Text settings and strings are queued as tagged entries
 * in a list; printString replays that list, renders each string to a 384-pixel-wide bitmap and
 * prints it. Bitmaps are packed to one bit per pixel and sent in chunks, and the later chunks go
 * through a single-thread executor so they leave in order. Most public calls first require that a
 * device was found.
 */
package com.zenridex.tps550.api.printer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Printer58mm {
    /**
     * Each entry is a one-digit tag followed by its value: 1 text, 2 text size, 3 alignment, 4
     * left indent, 5 line space. Entries stay in call order until printString or reset clears the
     * list.
     */
    private List<String> foreignLaunage_cmdList = new ArrayList<>();
    private Context mContext;
    /**
     * Read once at construction; setPrinterPower uses it to choose the power-control call.
     */
    private String internalModel = SystemUtil.getInternalModel();
    /**
     * One worker thread, so queued image chunks are written in submission order and the final
     * chunk waits behind all of them.
     */
    private ExecutorService singlePool = Executors.newSingleThreadExecutor();
    /**
     * Last mode given to setAlgin; printLogo uses it to place images narrower than the paper (0
     * left, 1 centre, 2 right).
     */
    private int alginMode = 0;
    /**
     * Header for the image being printed, built in bitmapByteLength and prepended to its first
     * chunk.
     */
    byte[] printerCMD;
    private static final int ARGB_MASK_RED = 0x00FF0000;
    private static final int ARGB_MASK_GREEN = 0x0000FF00;
    private static final int ARGB_MASK_BLUE = 0x000000FF;
    /**
     * A pixel stays unprinted only when red, green and blue are each above 128; any darker channel
     * makes it a black dot. Alpha is ignored.
     */
    private static final int WHITE_THRESHOLD = 128;

    public Printer58mm(Context context) {
        mContext = context;
    }

    /**
     * Powers the printer, then polls for the device every 100 ms for up to about 10 s. It throws
     * DeviceNotOpenException if nothing was found, and otherwise sends command type 0x11 with 1
     * when mode is 0 and 0 for any other mode.
     */
    public void start(int mode) throws ZenridexException {

        long startTime = System.currentTimeMillis();
        setPrinterPower(1);

        // openReader returns true as soon as a matching device is listed, even before permission
        // is granted. The loop stops then, or after 10 s.
        while (!openReader(mContext)) {
            if (System.currentTimeMillis() - startTime < 10 * 1000) {
                threadSleep(100);
                continue;
            }
            break;
        }

        checkHasOpenPrinter();

        // Success means the first byte after the reply's 16-byte header is 0; no reply counts as
        // failure.
        boolean result = decodeBooleanResponse(sendCommandUSB(splicePrinterCMD((byte) 0x11, new byte[]{(byte) (mode == 0 ? 1 : 0)}), true));
        if (!result) {
            throw new InternalErrorException();
        }
    }

    public void reset() throws ZenridexException {

        checkHasOpenPrinter();

        // Only the queued settings and strings are dropped; the alignment kept for printLogo
        // stays.
        foreignLaunage_cmdList.clear();

    }

    public void walkPaper(int line) throws ZenridexException {
        checkHasOpenPrinter();

        // splicePrinterCMD reverses the payload, so the line count goes first and the 0 second.
        // The count is cast to one byte, so 300 is sent as 44.
        boolean result = decodeBooleanResponse(sendCommandUSB(splicePrinterCMD((byte) 0x13, new byte[]{0x0, (byte) line}), true));
        if (!result) {
            throw new InternalErrorException();
        }
    }

    /**
     * Only power is switched off; usbReader stays set, so the open check still passes afterwards.
     */
    public void stop() {
        setPrinterPower(0);
    }

    public int checkStatus() throws ZenridexException {
        checkHasOpenPrinter();
        // 0x00, 0x10 and 0x11 are returned as they are (getStatusException maps the last two to
        // no-paper and over-heat). Any other value becomes 0xF008, including -1 when no reply
        // came.
        int status = decodeIntegerResponse(sendCommandUSB(splicePrinterCMD((byte) 0x16), true));

        if (status == 0x00) {
            return status;
        } else if (status == 0x10) {
            return status;
        } else if (status == 0x11) {
            return status;
        } else {
            return 0xF008;
        }
    }

    public void enlargeFontSize(int widthMultiple, int heightMultiple) throws ZenridexException {
        checkHasOpenPrinter();
    }

    public void setFontSize(int type) throws ZenridexException {
        checkHasOpenPrinter();
    }

    public void setTextSize(int size) throws ZenridexException {
        checkHasOpenPrinter();
        // Queued as tag 2 followed by the digits, so a size of 24 becomes "224".
        foreignLaunage_cmdList.add(2 + "" + size);
    }

    public void setUnderline(boolean mode) throws ZenridexException {
        checkHasOpenPrinter();
    }

    public void setGray(int level) throws ZenridexException {
        checkHasOpenPrinter();
        // Applied immediately rather than queued; the level is cast to one byte.
        boolean result = decodeBooleanResponse(sendCommandUSB(splicePrinterCMD((byte) 0x14, new byte[]{(byte) level}), true));
        if (!result) {
            throw new InternalErrorException();
        }
    }

    public void setAlgin(int mode) throws ZenridexException {
        checkHasOpenPrinter();
        // Stored for printLogo and also queued as tag 3 so printString applies it to the strings
        // that follow.
        alginMode = mode;
        foreignLaunage_cmdList.add(3 + "" + mode);
    }

    private int getAlgin() throws ZenridexException {
        return alginMode;
    }

    public void addString(String content) throws ZenridexException {
        checkHasOpenPrinter();
        // Only the first character is the tag, so content may begin with any character, digits
        // included.
        foreignLaunage_cmdList.add(1 + content);
    }

    public void clearString() throws ZenridexException {
        checkHasOpenPrinter();
    }


    /**
     * Each queued string is printed with the latest of each setting queued before it. For ["224",
     * "1Hi", "31", "1Yo"], "Hi" prints at size 24 with alignment 0, and "Yo" at size 24 centred.
     */
    public void printString() throws ZenridexException {
        checkHasOpenPrinter();
        long startTime = System.currentTimeMillis();
        Bitmap bitmap = null;
        int addStringCount = 0;
        String text = "";
        int textSize = 0;
        int lineSpace = 0;
        int leftPadding = 0;
        int alginMode = 0;
        // Sized to the whole list, which is enough even if every entry is text. Index plus one is
        // stored so the replay loop also reaches the text entry itself.
        int[] addStringIndex = new int[foreignLaunage_cmdList.size()];

        for (int i = 0; i < foreignLaunage_cmdList.size(); i++) {
            if (foreignLaunage_cmdList.get(i).startsWith("1")) {
                addStringIndex[addStringCount] = i + 1;
                addStringCount++;
            }
        }
        for (int i = 0; i < addStringCount; i++) {
            // Settings are reset to defaults and replayed from the list start for every string.
            // Later entries with the same tag overwrite earlier ones, so settings persist across
            // strings.
            text = "";
            textSize = 0;
            lineSpace = 0;
            leftPadding = 0;
            alginMode = 0;
            for (int j = 0; j < addStringIndex[i]; j++) {
                String value = foreignLaunage_cmdList.get(j).substring(1, foreignLaunage_cmdList.get(j).length());
                if (foreignLaunage_cmdList.get(j).startsWith("5")) {
                    lineSpace = Integer.valueOf(value);
                } else if (foreignLaunage_cmdList.get(j).startsWith("4")) {
                    leftPadding = Integer.valueOf(value);
                } else if (foreignLaunage_cmdList.get(j).startsWith("3")) {
                    alginMode = Integer.valueOf(value);
                } else if (foreignLaunage_cmdList.get(j).startsWith("2")) {
                    textSize = Integer.valueOf(value);
                } else if (foreignLaunage_cmdList.get(j).startsWith("1")) {
                    text = value;
                }
            }
            setLog("addStringCount=" + i + " textLength=" + text.length() + " textSize=" + textSize + " lineSpace=" + lineSpace + " leftPadding=" + leftPadding);
            setLog("bitmap time 1=" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            bitmap = stringToBitmap(mContext, text, textSize, lineSpace, leftPadding, alginMode, false);
            setLog("bitmap time 2=" + (System.currentTimeMillis() - startTime));
            // Each string becomes its own bitmap and print job.
            print(bitmap);
        }

        // Reached only when every print succeeded; if print throws, the queue is kept.
        foreignLaunage_cmdList.clear();
    }

    /**
     * Returns the pixel width text would take at the last queued text size, scaled exactly as
     * stringToBitmap scales it, so it matches the printed width. Empty text gives -1. No device
     * check is made.
     */
    public int measureText(String text) {
        if (text.isEmpty()) {
            return -1;
        }

        int textSize = 0;
        for (int i = 0; i < foreignLaunage_cmdList.size(); i++) {
            String value = foreignLaunage_cmdList.get(i).substring(1, foreignLaunage_cmdList.get(i).length());
            if (foreignLaunage_cmdList.get(i).startsWith("2")) {
                textSize = Integer.valueOf(value);
            }
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true); // 抗锯齿
        // 0 means 20, sizes below 20 are used as they are, and 20 or more become (size / 20) * 19
        // in integer steps: 24 gives 19, 40 gives 38.
        textPaint.setTextSize(textSize == 0 ? 20 : (textSize >= 20 ? ((textSize / 20) * 19) : textSize)); // 绘制时的文字大小
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE); // 文本风格
        textPaint.setColor(Color.BLACK); // 生成的图片颜色
        return (int) textPaint.measureText(text);
    }

    /**
     * The row is printed through printLogo, so a row narrower than 384 px is placed by the
     * alignment set with setAlgin.
     */
    public synchronized void printColumnsString(String[] colsTestArr, int[] colsWidthArr, int[] colsAlign, int colsTextSize) throws ZenridexException {
        checkHasOpenPrinter();
        Bitmap bitmap = generateSingleRowTable(colsTestArr, colsWidthArr, colsAlign, colsTextSize);

        printLogo(bitmap, true);
    }

    /**
     * Draws one table row: each column is charWidth * 13 px wide and the bitmap is textSize px
     * tall, with the text baseline on its bottom edge. Widths {10, 20} give a 390 px bitmap.
     * charWidth and align need at least as many entries as rowData. A total width or textSize of 0
     * makes createBitmap throw.
     */
    public static Bitmap generateSingleRowTable(String[] rowData, int[] charWidth, int[] align, int textSize) {
        int cols = rowData.length;
        int cellHeight = textSize;
        int tableWidth = 0;

        for (int width : charWidth) {
            tableWidth += width * 13;
        }

        Bitmap tableBitmap = Bitmap.createBitmap(tableWidth, cellHeight, Bitmap.Config.ARGB_8888);

        // 创建画布对象
        Canvas canvas = new Canvas(tableBitmap);
        canvas.drawColor(Color.WHITE);

        // 创建画笔对象
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT); // 设置字体
        paint.setColor(Color.BLACK); // 设置文本颜色为黑色

        // 绘制表格内容
        int startX = 0;
        int startY = 0;
        int currentX = startX;
        int currentY = startY;
        int offsetX = 0;
        // 绘制每个单元格

        for (int i = 0; i < cols; i++) {
            String text = rowData[i];

            int textX = currentX;
            int textY = currentY + cellHeight;
            offsetX = 0;
            // Align values other than 0, 1 and 2 leave the offset at 0, which is left alignment.
            if (align[i] == 0) {
                offsetX = 0;
            } else if (align[i] == 1) {
                // Centres within the cell: a 130 px cell and 50 px of text give an offset of 40.
                // Text wider than the cell gives a negative offset.
                offsetX = (charWidth[i] * 13 - (int) paint.measureText(text)) / 2;
            } else if (align[i] == 2) {
                offsetX = (charWidth[i] * 13 - (int) paint.measureText(text));
            }
            canvas.drawText(text, offsetX + textX, textY, paint);

            // 移动到下一个单元格位置
            currentX += charWidth[i] * 13;
        }

        // 返回生成的位图
        return tableBitmap;
    }

    public void setLineSpace(int lineSpace) throws ZenridexException {
        checkHasOpenPrinter();
        // Queued as tag 5; printString passes it to the text layout as extra pixels per line.
        foreignLaunage_cmdList.add(5 + "" + lineSpace);
    }

    public void setLeftIndent(int space) throws ZenridexException {
        checkHasOpenPrinter();
        // Queued as tag 4; printString narrows the text block by this many pixels and shifts it
        // right when it is left-aligned.
        foreignLaunage_cmdList.add(4 + "" + space);
    }

    public void printLogo(Bitmap image, boolean isBuffer) throws ZenridexException {
        checkHasOpenPrinter();

        Bitmap bitmap;
        // Paper width is 384 px. A narrower image is placed on a white 384 px canvas and offset
        // according to the alignment set by setAlgin. A wider one is scaled to 384 px wide, its
        // height in proportion.
        if (image.getWidth() < 384) {
            int algin = getAlgin();
            int imageWidth = image.getWidth();
            int leftPadding = 0;
            if (algin == 0) {
                leftPadding = 0;
            } else if (algin == 1) {
                // A 200 px image centred gets (384 - 200) / 2 = 92 px of white on its left.
                leftPadding = (384 - imageWidth) / 2;
            } else if (algin == 2) {
                leftPadding = 384 - imageWidth;
            }
            final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            image.setDensity(dm.densityDpi);

            Bitmap newBitmap = Bitmap.createBitmap(384, image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, leftPadding, 0, null);
            bitmap = newBitmap;
        } else if (image.getWidth() > 384) {
            // A 768 × 200 image becomes 384 × 100. The max keeps very flat images at least one row
            // tall.
            bitmap = Bitmap.createScaledBitmap(image, 384, Math.max(1, image.getHeight() * 384 / image.getWidth()), true);
        } else {
            bitmap = image;
        }
        print(bitmap);
    }

    public String getVersion() throws ZenridexException {

        checkHasOpenPrinter();

        // Command type 0x17. The reply bytes after the header are decoded with the platform
        // default charset. No reply throws.
        String result = decodeStringResponse(sendCommandUSB(splicePrinterCMD((byte) 0x17), true));
        if (result == null) {
            throw new InternalErrorException();
        }
        return result;
    }

    public void setBold(boolean isBold) throws ZenridexException {
        checkHasOpenPrinter();
    }

    /**
     * Packs the bitmap and sends it through the callback. Under 3200 packed bytes, the image goes
     * as one framed packet and the reply is awaited. Larger images go as a header carrying the
     * full length, followed by raw chunks, and only the last chunk waits for a reply.
     */
    private void print(Bitmap bitmap) throws ZenridexException {
        image2byte1WithCallback(bitmap, new BitmapByteCallback() {
            @Override
            public void bitmapByteLength(int length) {
                // needRealData false gives a 16-byte header that states the whole image length but
                // carries no payload.
                printerCMD = spliceDataCMD(new byte[length], false);
                setLog("callback bitmapByteLength length[" + length + "]");
            }

            @Override
            public void bitmapByte(final byte[] bitmapByte, final int frameType, boolean shortLength, final int count) throws ZenridexException {
                if (shortLength) {
                    byte[] result = decodeDataResponse(sendCommandUSB(spliceDataCMD(bitmapByte), true));
                    setLog("callback bitmapByte shortLength complete --- count[" + count + "]");
                    if (result != null) {
                        // result[1] is byte 16 of the reply, which is treated as the printer
                        // status.
                        ZenridexException exception = getStatusException(result[1]);
                        if (exception != null) {
                            throw exception;
                        }
                    } else {
                        throw new InternalErrorException();
                    }
                } else {
                    if (frameType == 0) {
                        // First and middle chunks are sent without waiting or reading a reply; any
                        // send failure is only logged on the worker thread.
                        singlePool.execute(new Runnable() {
                            @Override
                            public void run() {
                                sendCommandUSB(merge(printerCMD, bitmapByte), false);
                                setLog("callback bitmapByte start complete --- count[" + count + "]");

                            }
                        });
                    } else if (frameType == 1) {
                        singlePool.execute(new Runnable() {
                            @Override
                            public void run() {
                                sendCommandUSB(bitmapByte, false);
                                setLog("callback bitmapByte middle complete --- count[" + count + "]");
                            }
                        });
                    } else if (frameType == 2) {
                        // Submitted to the same single worker and then awaited, so the caller
                        // continues only after every earlier chunk was written and the reply was
                        // read.
                        Future<byte[]> future = singlePool.submit(new Callable<byte[]>() {
                            @Override
                            public byte[] call() throws Exception {
                                return sendCommandUSB(bitmapByte, true);
                            }
                        });
                        byte[] result = null;
                        try {
                            // An interruption or a failed send leaves result null, which becomes
                            // InternalErrorException below.
                            result = decodeDataResponse(future.get());
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                        setLog("callback bitmapByte end complete --- count[" + count + "]");
                        if (result == null) {
                            throw new InternalErrorException();
                        }
                        ZenridexException exception = getStatusException(result[1]);
                        if (exception != null) {
                            throw exception;
                        }

                    }

                }
            }
        });

        setLog("print complete----------------------");
    }

    /**
     * 位图转二进制数组回调
     *
     * @param image    位图
     * @param callback 回调方法
     */
    private void image2byte1WithCallback(Bitmap image, BitmapByteCallback callback) throws ZenridexException {
        int temp = 0;
        int row = 0;
        int pix = 0;
        int ss = 0;
        int start = 0;
        int printWidth = 0;
        int widthLeft = 0;
        int width,widthOctet;
        int column = 0;
        int count = 0;

        Log.d("tagg", "changeBitmap width:" + image.getWidth() + ";height:" + image.getHeight());

        // Throws an unchecked exception, not ZenridexException. printLogo scales wide images down
        // first, and stringToBitmap always yields 384 px.
        if ((image.getWidth() > 384) || (image.getHeight() < 1)) {
            throw new IllegalArgumentException("The width or the height of the image to print is illegal!");
        }
        // Rows are padded to whole bytes: a width of 100 leaves 4, giving a print width of 104,
        // which is 13 bytes per row.
        widthLeft = image.getWidth() % 8;
        if (widthLeft != 0) {
            printWidth = (image.getWidth() - widthLeft + 8);
        } else {
            printWidth = image.getWidth();
        }
        // Bytes per row times height: a 384 × 100 image needs 48 × 100 = 4800 bytes.
        byte[] Imagelogo = new byte[(printWidth / 8 * image.getHeight())];

        // Reported before any chunk, so the header exists when the first chunk is queued.
        callback.bitmapByteLength(Imagelogo.length);

        int singleFrameLength = 3200;

        // After this conversion the check below always holds, so every image is packed.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (image.getConfig().equals(Bitmap.Config.ARGB_8888)) {
            
            widthOctet = image.getWidth() / 8;
       
            for (row = 0; row < image.getHeight(); row++) {
                width = 0;
                column = 0;

                while (width < widthOctet) {

                    temp = 0;
                    // The leftmost pixel goes into the most significant bit; 1 means black.
                    for (int i = 0; i < 8; i++) {
                        pix = image.getPixel(i + column, row);
                        if ((((pix & ARGB_MASK_RED) >> 16) > WHITE_THRESHOLD)
                                && (((pix & ARGB_MASK_GREEN) >> 8) > WHITE_THRESHOLD)
                                && (((pix & ARGB_MASK_BLUE)) > WHITE_THRESHOLD)) {
                            temp = temp << 1;
                        } else {
                            temp = (temp << 1) + 1;
                        }
                    }

                    Imagelogo[ss] = (byte) temp;
                    ss += 1;
                    width += 1;
                    column = column + 8;
                }

                // Leftover pixels fill the high bits. With 4 left and pixels black, white, black,
                // black, temp is 1011, and shifting by 4 gives 10110000.
                if (widthLeft != 0) {
                    temp = 0;
                    for (int i = 0; i < widthLeft; i++) {
                        pix = image.getPixel(i + column, row);

                        if ((((pix & ARGB_MASK_RED) >> 16) > WHITE_THRESHOLD)
                                && (((pix & ARGB_MASK_GREEN) >> 8) > WHITE_THRESHOLD)
                                && (((pix & ARGB_MASK_BLUE)) > WHITE_THRESHOLD)) {
                            temp = temp << 1;
                        } else {
                            temp = (temp << 1) + 1;
                        }
                    }
                    temp = temp << (8 - widthLeft);
                    Imagelogo[ss] = (byte) temp;
                    ss += 1;
                }

                // Chunks are cut only at row ends, once more than 3200 bytes have built up since
                // the last cut. At 48 bytes per row, 66 rows (3168 bytes) are not enough and 67
                // rows (3216) are cut.
                if (Imagelogo.length > singleFrameLength && ss - start > singleFrameLength) {
                    if (start == 0) {
                        callback.bitmapByte(Arrays.copyOfRange(Imagelogo, start, ss), 0, false, ++count);
                    } else {
                        callback.bitmapByte(Arrays.copyOfRange(Imagelogo, start, ss), 1, false, ++count);
                    }
                    start = ss;
                }
            }

            // Sends the rest as the final chunk, which is empty when the last row closed a chunk.
            // shortLength is true only when the whole image is under 3200 bytes.
            callback.bitmapByte(Arrays.copyOfRange(Imagelogo, start, Imagelogo.length), 2, Imagelogo.length < singleFrameLength, ++count);

        }
    }

    /**
     * frameType: 0 is the first chunk (sent with the header), 1 is a middle chunk and 2 is the
     * final chunk. count numbers the calls from 1.
     */
    interface BitmapByteCallback {
        /**
         * Called once, before any chunk, with the total packed length.
         */
        void bitmapByteLength(int length);

        void bitmapByte(byte[] bitmapByte, int frameType, boolean shortLength, int count) throws ZenridexException;
    }

    /**
     * Widens a bitmap to 384 px by drawing it on white at leftPadding. Bitmaps 384 px or wider are
     * returned unchanged.
     */
    private Bitmap bitmapAddWidthTo384(Bitmap bitmap, Context context, int leftPadding) {
        Bitmap newBitmap;
        if (bitmap.getWidth() < 384) {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            bitmap.setDensity(dm.densityDpi);

            newBitmap = Bitmap.createBitmap(384, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, leftPadding, 0, null);
            return newBitmap;
        } else {
            return bitmap;
        }
    }

    private ZenridexException getStatusException(int status) {
        if (status == 0x00) {
            return null;
        } else if (status == 0x10) {
            return new NoPaperException();
        } else if (status == 0x11) {
            return new OverHeatException();
        }
        // Codes other than 0x10 and 0x11 raise no exception, the same as 0x00.
        return null;
    }

    private byte[] splicePrinterCMD(byte type) {
        return splicePrinterCMD(type, null);
    }

    /**
     * Builds a 17-byte header whose last byte is the command type, then appends the data reversed.
     * The length field at offset 4 is 1 + data length, least significant byte first. Data {0, 5}
     * gives length byte 0x03 and payload {5, 0}. The data array is reversed in place, so the
     * caller's array changes.
     */
    private byte[] splicePrinterCMD(byte type, byte[] data) {
        byte[] cmd = new byte[17 + (data == null ? 0 : data.length)];
        String lineHex = Integer.toHexString(data == null ? 1 : 1 + data.length);

        // Pads to an even digit count so toBytes gets whole bytes: 0x1E0 becomes "01e0", then
        // {0x01, 0xE0}, stored as {0xE0, 0x01}.
        if (lineHex.length() % 2 == 1) {
            lineHex = "0" + lineHex;
        }
        byte[] lenByte = reverse(toBytes(lineHex));

        cmd[0] = 0x69;
        cmd[1] = (byte) 0x96;
        cmd[2] = (byte) 0xB0;
        cmd[3] = 0x0B;
        System.arraycopy(lenByte, 0, cmd, 4, lenByte.length);
        cmd[10] = 0x02;
        cmd[11] = 0x01;

        cmd[16] = type;
        if (data != null) {
            System.arraycopy(reverse(data), 0, cmd, 17, data.length);
        }
        return cmd;
    }

    private byte[] spliceDataCMD(byte[] data) {
        return spliceDataCMD(data, true);
    }

    /**
     * Like splicePrinterCMD, but the header is 16 bytes, byte 11 is 0, there is no type byte and
     * the payload is not reversed. The length field is the data length even when the payload is
     * left off: 4800 gives {0xC0, 0x12}.
     */
    private byte[] spliceDataCMD(byte[] data, boolean needRealData) {
        byte[] cmd = new byte[16 + (data == null || !needRealData ? 0 : data.length)];
        String lineHex = Integer.toHexString(data == null ? 0 : data.length);

        if (lineHex.length() % 2 == 1) {
            lineHex = "0" + lineHex;
        }
        byte[] lenByte = reverse(toBytes(lineHex));

        cmd[0] = 0x69;
        cmd[1] = (byte) 0x96;
        cmd[2] = (byte) 0xB0;
        cmd[3] = 0x0B;
        System.arraycopy(lenByte, 0, cmd, 4, lenByte.length);
        cmd[10] = 0x02;
        cmd[11] = 0x00;

        if (data != null && needRealData) {
            System.arraycopy(data, 0, cmd, 16, data.length);
        }

        return cmd;
    }

    private byte[] spliceSystemCMD(byte type) {
        // Fixed 17-byte packet with a length of 1, byte 10 set to 0 and the type in the last byte.
        byte[] cmd = new byte[17];
        cmd[0] = 0x69;
        cmd[1] = (byte) 0x96;
        cmd[2] = (byte) 0xB0;
        cmd[3] = 0x0B;
        cmd[4] = 0x01;
        cmd[10] = 0x00;
        cmd[11] = 0x01;
        cmd[16] = type;

        return cmd;
    }

    private String decodeStringResponse(byte[] data) {

        if (data != null) {
            // Skips the 16-byte header; a reply of 16 bytes or fewer is decoded whole.
            if (data.length > 16) {
                data = Arrays.copyOfRange(data, 16, data.length);
            }
            return new String(data);
        }
        return null;
    }

    private boolean decodeBooleanResponse(byte[] data) {
        if (data != null) {
            if (data.length > 16) {
                data = Arrays.copyOfRange(data, 16, data.length);
            }
            // sendCommandUSB never returns an empty array, so index 0 exists. A null reply gives
            // false.
            if (data[0] == 0x00) {
                return true;
            }
        }
        return false;
    }

    private int decodeIntegerResponse(byte[] data) {
        if (data != null) {
            if (data.length > 16) {
                data = Arrays.copyOfRange(data, 16, data.length);
            }
            // The byte is sign-extended, so values above 0x7F come back negative; no reply gives
            // -1.
            return data[0];
        }
        return -1;
    }

    private byte[] decodeDataResponse(byte[] data) {
        if (data != null && data.length > 16) {
            // Returns bytes 12 and 16 of the reply; callers read index 1 as the status. Replies of
            // 16 bytes or fewer give null.
            return new byte[]{data[12], data[16]};
        }
        return null;
    }

    /**
     * Wraps text with StaticLayout at 384 - leftPadding px, draws it black on white, and widens
     * the result to 384 px. A layout height of 0 still yields a 1 px bitmap.
     */
    private Bitmap stringToBitmap(Context context, String text, int textSize, int lineSpace, int leftPadding, int alginMode, boolean isUnderline) {
        int width = 384 - leftPadding;
        Bitmap newBitmap;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true); // 抗锯齿
        textPaint.setTextSize(textSize == 0 ? 20 : (textSize >= 20 ? ((textSize / 20) * 19) : textSize)); // 绘制时的文字大小
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE); // 文本风格
        textPaint.setColor(Color.BLACK); // 生成的图片颜色
        textPaint.setUnderlineText(isUnderline); // 是否下划线
        // lineSpace is added to each line's height in pixels. Every line is laid out with the
        // alignment inside a block of width 384 - leftPadding.
        Layout.Alignment alignment = alginMode == 1 ? Layout.Alignment.ALIGN_CENTER : (alginMode == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL);
        StaticLayout sl = new StaticLayout(text, textPaint, width, alignment, 1.0F, lineSpace, false);
        newBitmap = Bitmap.createBitmap(width, sl.getHeight() == 0 ? 1 : sl.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(newBitmap, 0, 0, null);
        sl.draw(canvas);
        // Alignment also places the whole block on the paper. Since the block is 384 - leftPadding
        // wide, centring pads by leftPadding/2: a leftPadding of 40 gives a 344 px block with a 20
        // px pad.
        if (alginMode == 1) {
            return bitmapAddWidthTo384(newBitmap, context, (384 - newBitmap.getWidth()) / 2);
        } else if (alginMode == 2) {
            return bitmapAddWidthTo384(newBitmap, context, 384 - newBitmap.getWidth());
        }
        // A left-aligned block is shifted right by leftPadding, so the indent shows on paper.
        return bitmapAddWidthTo384(newBitmap, context, leftPadding);
    }

    /**
     * Parses hex digit pairs into bytes, most significant digit first. An odd length gets a
     * trailing "0": "abc" becomes {0xAB, 0xC0}.
     */
    private byte[] toBytes(String string) {
        byte[] bytes;
        String value = "0123456789ABCDEF";
        int hex = 0;
        int nextHex = 0;

        String data = string.toUpperCase();
        int lenth = data.length();
        if (lenth % 2 == 1) {
            data = data + "0";
            lenth = (lenth + 1) >> 1;
        } else {
            lenth = lenth >> 1;
        }

        bytes = new byte[lenth];
        int j = 0;
        for (int i = 0; i < lenth; i++) {
            hex = value.indexOf(data.charAt(j)) << 4;
            nextHex = value.indexOf(data.charAt(j + 1));
            bytes[i] = (byte) (hex | nextHex);
            j = j + 2;
        }
        return bytes;
    }

    /**
     * Two uppercase hex digits per byte, used for logging; null gives "".
     */
    private String toHexString(byte[] data) {
        String string = "";
        if (data == null)
            return string;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            String string1 = Integer.toHexString(data[i] & 0xff);
            if (string1.length() == 1)
                stringBuilder.append("0");
            stringBuilder.append(string1.toUpperCase());
        }
        string = stringBuilder.toString();
        return string;
    }

    /**
     * With a null head the tail array itself is returned, not a copy.
     */
    private static byte[] merge(byte[] head, byte[] tail) {
        if (head == null) {
            return tail;
        }
        byte[] merged = new byte[head.length + tail.length];
        System.arraycopy(head, 0, merged, 0, head.length);
        System.arraycopy(tail, 0, merged, head.length, tail.length);
        return merged;
    }

    /**
     * Reverses in place and returns the same array.
     */
    private static byte[] reverse(byte[] cmd) {
        int start = 0;
        int end = cmd.length - 1;
        byte temp;
        while (start < end) {
            temp = cmd[end];
            cmd[end] = cmd[start];
            cmd[start] = temp;
            start += 1;
            end -= 1;
        }
        return cmd;
    }

    /**
     * Both are filled by openReader; a non-null usbReader is what marks the printer as found.
     */
    UsbManager mUsbManager;
    UsbDevice usbReader;

    /**
     * Clears both fields, then scans the attached devices for either of two product-id and
     * vendor-id pairs. A match that already has permission stops the scan. A match without
     * permission triggers a permission request and the scan goes on, keeping the last match found.
     * It returns true once any match was seen. Exceptions are logged and whatever was found so far
     * is kept.
     */
    private boolean openReader(Context context) {
        boolean openReaderResult = false;
        try {
            usbReader = null;
            mUsbManager = null;
            PendingIntent permissionIntent = null;
            // On API levels above 30 the PendingIntent needs an explicit mutability flag, and the
            // broadcast is limited to this app's package.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            }
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();

            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();

                int pid = usbDevice.getProductId();
                int vid = usbDevice.getVendorId();

                if (pid == 0xB001 && vid == 0x483) {
                    usbReader = usbDevice;
                    openReaderResult = true;

                    if (mUsbManager.hasPermission(usbDevice)) {
                        break;
                    } else {
                        mUsbManager.requestPermission(usbDevice, permissionIntent);
                    }
                }
                if (pid == 0xB002 && vid == 0x483) {
                    usbReader = usbDevice;
                    openReaderResult = true;

                    if (mUsbManager.hasPermission(usbDevice)) {
                        break;
                    } else {
                        mUsbManager.requestPermission(usbDevice, permissionIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openReaderResult;
    }

    /**
     * Guards every USB exchange so the caller thread and the executor thread never interleave
     * packets.
     */
    private Lock methodLock = new ReentrantLock();

    /**
     * Opens a fresh connection per call, claims interface 0, writes cmd and, when asked, reads up
     * to 128 bytes with a 5 s timeout, then closes. It returns the reply trimmed to its length, or
     * null when nothing was read, the send failed or no reply was requested.
     */
    private byte[] sendCommandUSB(byte[] cmd, boolean needReceive) {
        methodLock.lock();
        byte[] result = null;
        boolean connectionAlive = false;
        UsbInterface usbInterface = null;
        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;

        UsbDeviceConnection connection = null;
        try {
            if (usbReader == null) {
                openReader(mContext);
            }
            connection = mUsbManager.openDevice(usbReader);
            if (connection != null) {
                connectionAlive = true;
            }
            usbInterface = usbReader.getInterface(0);//usb接口号
            // Checking the direction makes the endpoint order inside the interface not matter.
            if (UsbConstants.USB_DIR_IN == usbInterface.getEndpoint(1).getDirection()) {
                inEndpoint = usbInterface.getEndpoint(1);//usb读数据
                outEndpoint = usbInterface.getEndpoint(0);//usb写数据
            } else {
                inEndpoint = usbInterface.getEndpoint(0);//usb读数据
                outEndpoint = usbInterface.getEndpoint(1);//usb写数据
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If the first open failed, the device list is scanned again and the open is retried
            // once.
            if (!connectionAlive) {
                openReader(mContext);
                connection = mUsbManager.openDevice(usbReader);
                if (connection != null) {
                    connectionAlive = true;
                }
                usbInterface = usbReader.getInterface(0);//usb接口号
                if (UsbConstants.USB_DIR_IN == usbInterface.getEndpoint(1).getDirection()) {
                    inEndpoint = usbInterface.getEndpoint(1);//usb读数据
                    outEndpoint = usbInterface.getEndpoint(0);//usb写数据
                } else {
                    inEndpoint = usbInterface.getEndpoint(0);//usb读数据
                    outEndpoint = usbInterface.getEndpoint(1);//usb写数据
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                int ret = -1;
                connection.claimInterface(usbInterface, true);
                long tmp = System.currentTimeMillis();
                ret = connection.bulkTransfer(outEndpoint, cmd, cmd.length, -1);

                setLog("usb send ret[" + ret + "] time[" + (System.currentTimeMillis() - tmp) + "] send[" + toHexString(cmd) + "]");
                if (needReceive) {
                    result = new byte[128];
                    ret = connection.bulkTransfer(inEndpoint, result, result.length, 5000);

                    // A transfer result of 0 or below means no reply, so null is returned.
                    if (ret > 0) {
                        result = Arrays.copyOfRange(result, 0, ret);
                        setLog("usb receive ret[" + ret + "] result[" + toHexString(result) + "]");
                    } else {
                        result = null;
                    }
                }
                connection.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so a failed transfer cannot leave later sends blocked.
            methodLock.unlock();
        }

        return result;
    }

    private void threadSleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only that a device was found, not that permission was granted or that a connection
     * works.
     */
    private void checkHasOpenPrinter() throws ZenridexException {
        if (usbReader == null) {
            throw new DeviceNotOpenException();
        }
    }

    /**
     * start passes 1 and stop passes 0; the internal model string chooses which FingerPrint call
     * receives the status.
     */
    private void setPrinterPower(int status) {
        if ("C1".equals(internalModel) || "C2".equals(internalModel) || "C1P".equals(internalModel) || "C1Pro".equals(internalModel) || "C1S".equals(internalModel)) {
            FingerPrint.C1_resetPrinter(status);
        } else if ("C1B".equals(internalModel)) {
            FingerPrint.C1B80mmPrinterPowerControl(status);
        } else {
            FingerPrint.TPS711LedControl(4, status);
        }
    }

    private void setLog(String content) {
        Log.d("taxx", content);
    }
}
