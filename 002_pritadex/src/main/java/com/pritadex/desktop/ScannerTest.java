/*
 * Test program that opens a Swing window, prints the names of all registered scanner drivers, then
 * starts a native enrollment on the "OpenCV" vendor and draws each received frame on the window's
 * panel. The panel is passed as user_data so the callbacks know where to draw. A mouse click is
 * stored and returned from the next onImage, which the listener contract treats as a request to
 * stop the routine. main loads the native library first and exits with status 1 if it cannot.
 */
package com.pritadex.desktop;

import com.pritadex.utils.Producer;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ScannerTest extends Producer implements ScannerListener<JPanel>, MouseListener, MouseMotionListener {
        JFrame frame = new JFrame ("Scanner Teste");
        JPanel panel = new JPanel();
        Scanner <JPanel> scanner = null;
        /**
         * Packed click position, x * 65536 + y, or 0 when no click is pending; set by Swing mouse
         * events and consumed by onImage.
         */
        int last_click = 0;

        public ScannerTest (long[] ctx, String[] args) { super(ctx, args); }
        public void start () {
            frame.add(panel);
            frame.setSize(650, 500);
            frame.setVisible(true);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            panel.addMouseListener(this);
            panel.addMouseMotionListener(this);
            String[][] scanners = Scanner.getScanners();
            for (String[] scan : scanners)
                System.out.println(scan[0]);
        }

        public void capture() {
            // enumerate records the vendor that init then opens; enroll returns at once, and its
            // 30 frames arrive on the scanner's worker thread.
            scanner = new ScannerNative <JPanel> (null, null, this);
            scanner.enumerate("OpenCV");
            scanner.init(0);
            // One-element array that the enrollment can write its quality into.
            byte [] quality = {0};
            scanner.enroll(30, "1", quality, panel);
        }

        @Override
        public int onTemplate (Scanner<JPanel> scan, String vendor, String id, byte [] templ, byte quality, JPanel user_data) {
            try {
                // Overwrites foto.jpg in the working directory with each template received, and
                // write errors are ignored.
                FileOutputStream fos = new FileOutputStream("foto.jpg");
                fos.write(templ);
                fos.close();
            } catch (IOException e) {
            }
            return 0;
        }
        @Override
        public int onImage (Scanner<JPanel> scan, byte [] imageBuf, int width, int height, JPanel user_data) {
            // Bytes per pixel come from the buffer size: 640x480 with 921600 bytes gives 3 (BGR),
            // and 1 selects gray. Any other ratio skips drawing and returns 0 without consuming a
            // pending click.
            int bpp = imageBuf.length / (width * height);
            int type = 0;
            if (bpp == 1)
                type = BufferedImage.TYPE_BYTE_GRAY;
            else
                if (bpp == 3)
                    type = BufferedImage.TYPE_3BYTE_BGR;
                else
                    return 0;
            BufferedImage image = new BufferedImage(width, height, type);
            byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            // Copies exactly the raster size, width*height*bpp bytes; since bpp is an integer
            // division, any extra trailing bytes are not copied.
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = imageBuf[i];
            // Draws straight onto the panel's Graphics from the callback thread, without going
            // through repaint.
            Graphics g = user_data.getGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            // A pending click makes the return nonzero, which asks the scanner to stop; clearing
            // it means one click stops only once.
            int r = last_click;
            last_click = 0;
            return r;
        }

        @Override
        public int onMessage (Scanner<JPanel> scan, String msg, JPanel user_data) {
            System.out.println("onMessage: " + msg);
            return 0;
        }

        @Override
        public int onFinished (Scanner<JPanel> scan, int result, JPanel user_data) {

            return 0;
        }

        @Override
        public void mouseDragged(MouseEvent mouseEvent) {

        }

        @Override
        public void mouseMoved(MouseEvent mouseEvent) {

        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // Example: a click at (10, 20) stores 10*65536 + 20 = 655380; y stays in the low 16
            // bits for any panel under 65536 pixels tall.
            last_click = mouseEvent.getX() * 65536 + mouseEvent.getY();
        }

        @Override
        public void mouseEntered(MouseEvent mouseEvent) { }

        @Override
        public void mouseExited(MouseEvent mouseEvent) { }

        @Override
        public void mousePressed(MouseEvent mouseEvent) { }

        @Override
        public void mouseReleased(MouseEvent mouseEvent) { }

        public static final void main (String [] args) {
            try {
                System.loadLibrary("scanner");
            } catch (UnsatisfiedLinkError ule) {
                System.err.println("Falha ao tentar carregar scanner (.so/.dll)");
                System.exit(1);
            }
            ScannerTest test = new ScannerTest(null, args);
            test.start();
            test.capture();
        }

}
