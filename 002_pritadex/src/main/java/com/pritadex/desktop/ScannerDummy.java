/*
 * Simulates a scanner without hardware: each frame is a 500x500 grayscale Mandelbrot rendering,
 * zoomed in slightly per frame and sent to the listener with onImage. Enroll, identify and verify
 * run that capture and then report fixed results (quality 10, the bytes of "teste" as template,
 * score 1000, finger 1). init must run first because it sets width and height. A listener must be
 * set because the capture-based operations call it without checking for null.
 */
package com.pritadex.desktop;

public class ScannerDummy <T> extends Scanner <T> {
    public static final String name = "Dummy Scanner Test", library="dummy";

    public ScannerDummy (long[] ctx, String[] args) {
        super(ctx, args);
    }

    public ScannerDummy(long[] ctx, String[] args, ScannerListener<T> sl) {
        super(ctx, args, sl);
    }

    /**
     * Ignores index and leaves the stored one unchanged; fixing the size makes each frame
     * width*height = 250000 bytes.
     */
    @Override
    public int init (int index) {
        width = 500;
        height = 500;
        return 0;
    }

    @Override
    public String [] getInfo () {
        // Flat array of alternating key and value strings.
        String [] info = {"name", name, "library", library, "vendor", getClass().toString(), "width", width+"", "height", height+""};
        return info;
    }

    @Override
    public int terminate() { return 0; }

    @Override
    public int deleteBio(String id) {
        return 0;
    }

    /**
     * Runs every sample on the caller's thread, so the listener sees all onImage calls before
     * onFinished and the result is final when this returns.
     */
    @Override
    public int captureImage (int qty_samples, T user_data) {
        int r = capture(qty_samples, user_data);
        listener.onFinished(this, r, user_data);
        return r;
    }

    private int capture (int qty_samples, T user_data) {
        // One byte per pixel in row-major order; the same buffer is overwritten for every sample,
        // so a listener that keeps it must copy it.
        int size = width * height;
        byte [] img = new byte [size];
        double rad = 1000;
        for (int i = 0; i < qty_samples; i++) {
            double [] space = createMandelbrotImage(width, height, rad / 500);
            int stride = width;
            for (int y=0;y<height;y++)
                for (int x=0;x<width;x++)
                    img[y*stride + x] = getGray(space[y*width + x]);
            listener.onImage(this, img, width, height, user_data);
            // The first frame uses rad/500 = 2.0 as the half-width in the complex plane; each step
            // subtracts rad/200 + 0.1, so 1000 becomes 994.9, about half a percent of zoom per
            // frame.
            rad += -(rad / 200.0 + 0.1);
        }
        return 0;
    }

    @Override
    public int enroll(int qty_frames, String id, byte[] quality, T user_data) {
        int r = capture(qty_frames, user_data);
        // The caller must pass an array of length 1 or more, because the fixed quality 10 is
        // written back through slot 0.
        quality[0] = 10;
        listener.onTemplate(this, "dummy", id, "teste".getBytes(), quality[0], user_data);
        listener.onMessage(this, "Enroll id: " + id + "   Quality: " + quality[0] , user_data);
        listener.onFinished(this, r, user_data);
        return r;
    }

    /**
     * Always renders 150 frames and writes slot 0 of finger and score, so both arrays need length
     * 1 or more; no onFinished is sent.
     */
    @Override
    public String identify (int [] finger, int [] score, T user_data) {
        capture(150, user_data);
        score[0] = 1000;
        finger[0] = 1;
        listener.onMessage(this, "identify...", user_data);
        return "teste";
    }

    @Override
    public int verify(byte[] template, T user_data) {
        int r = capture (150, user_data);
        listener.onMessage(this, "Verify...", user_data);
        listener.onFinished(this, r, user_data);
        return r;
    }

    @Override
    public int deleteAll() {
        return 0;
    }

    /**
     * Static view centre shared by all instances, shifted each frame by dx and dy scaled by rad;
     * while dx and dy are 0 the centre stays at (-0.75, 0.1).
     */
    private static double xS = -0.75;
    private static double yS = 0.1;
    private static double dx = 0;
    private static double dy = 0;

    /**
     * For points that escape, stores the smoothed escape count scaled between this frame's
     * smallest and largest count, giving 0..1. Points still bounded after 50 iterations are stored
     * as 0 before scaling, and getGray clamps any negative scaled value to 0.
     */
    public static double[] createMandelbrotImage(int width, int height, double rad) {
        int maxIteration = 50;

        double[] buffer = new double[width*height];

        double minMu = maxIteration;
        double maxMu = 0;

        double offy = dy * rad / 1000;
        double offx = dx * rad / 1000;
        xS += offx;
        yS += offy;
        // Keeps the centre inside x in [-2, 1] and y in [-1, 1].
        if (xS > 1) xS = 1;
        if (xS < -2) xS = -2;
        if (yS > 1) yS = 1;
        if (yS < -1) yS = -1;
        for(int yPos=0;yPos<height;yPos++){

            // Maps rows linearly onto [yS - rad, yS + rad); columns below use [xS - rad, xS + rad)
            // in the same way.
            double yP = (yS-rad)+(2.0*rad/(double)height) * (double)yPos;
            for (int xPos=0;xPos<width;xPos++) {
                double xP = (xS-rad)+(2.0*rad/(double)width) * (double)xPos;

                int iteration = 0;
                double x = 0;
                double y = 0;

                while (x * x + y * y <= 4 && iteration < maxIteration) {
                    double tmp = x * x - y * y + xP;

                    y = 2 * x * y + yP;
                    x = tmp;

                    iteration++;
                }

                if (iteration < maxIteration) {
                    // smooth iteration count
                    double modZ = Math.sqrt(x*x + y*y);
                    // Subtracting log2(ln|z|) turns the integer count into a continuous value, so
                    // neighbouring pixels do not fall into flat bands.
                    double mu = iteration - ( Math.log( Math.log(modZ))) / Math.log(2);

                    if (mu > maxMu) maxMu = mu;
                    if (mu < minMu) minMu = mu;


                    buffer[yPos*width + xPos] = mu;

                } else {
                    buffer[yPos*width + xPos] = 0;
                }
            }
        }
        int i = width*height;
        while (i>0) {
            i--;
            buffer[i] = (buffer[i] - minMu) / (maxMu - minMu); // normalize to the range 0...1

        }
        return buffer;
    }

    /**
     * v = val*767 is clamped to 0..767, then gives v mod 85 plus 0, 85 or 170 for v below 256,
     * below 512 or above, a repeating sawtooth of gray. Example: 0.5 gives v = 383, 383 mod 85 =
     * 43, middle range, so 128. Results 128..254 are stored as negative Java bytes.
     */
    private static byte getGray (double val) {
        int v = (int)(val * 767);
        if (v < 0) v = 0;
        if (v > 767) v = 767;
        int offset = v % 85;
        byte r = 0;
        if (v < 256)
            r = (byte) (offset);
        else
            if (v < 512)
                r = (byte)(offset + 85);
            else
                r = (byte)(offset + 170);

        return r;
    }
}
