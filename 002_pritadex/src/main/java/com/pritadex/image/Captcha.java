/*
 * Renders a text string as a 300x60 captcha: a repeating gray gradient, random gray lines, the
 * characters drawn one at a time in orange at jittered positions, a second layer of random lines,
 * and finally a row-by-row shear. createImage does all the drawing, then passes the finished image
 * to distortion, which rewrites its raster in place; main writes one result to a file.
 */
package com.pritadex.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Classes que contem uma função para gerar um captcha.
 */
public class Captcha {

    final static int width = 300;
    final static int height = 60;

    public static BufferedImage createImage(String text) {
        // the text fits the width: each step is xGap + up to xGap/2
        int xGap = Math.min(30, (width - 30) / Math.max(1, text.length()) * 2 / 3);
        // Base baseline for each glyph; the per-character jitter adds 0 to 19, so baselines fall
        // between 25 and 44 on the 60-pixel image.
        int yGap = 25;
        int[] fontSize = {26, 29, 27, 28};
        String[] fontName = {"Arial"};
        Color gradiantStartColor = new Color(60, 60, 60);
        Color gradiantEndColor = new Color(140, 140, 140);
        Color textColor = new Color(255, 153, 0);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = bufferedImage.createGraphics();
        // Set anti-alias!
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHints(rh);
        // The cyclic gradient goes from dark to light over 30 pixels vertically and then repeats,
        // so the 60-pixel height shows two bands.
        GradientPaint gp = new GradientPaint(0, 0, gradiantStartColor, 0, 30, gradiantEndColor, true);
        g2d.setPaint(gp);
        g2d.fillRect(0, 0, width, height);

        Random r = new Random();
        // create a noisy background
        for (int i = 0; i < width - 10; i += 30) {
            int q = Math.abs(r.nextInt()) % width;
            int colorIndex = Math.abs(r.nextInt()) % 200;
            g2d.setColor(new Color(colorIndex, colorIndex, colorIndex));
            g2d.drawLine(i, q, width, height);
            g2d.drawLine(q, i, i, height);
        }
        // draw the text
        g2d.setColor(textColor);
        int x = 0;
        int y = 0;
        // For TestCaptcha (11 characters) xGap is min(30, 270/11*2/3) = min(30, 24*2/3) = 16, so
        // each advance is 16 to 24 pixels and the last glyph lands between x=176 and x=264.
        for (int i = 0; i < text.length(); i++) {
            // select a font
            Font font = new Font(fontName[i % fontName.length], Font.BOLD, fontSize[i % fontSize.length]);
            g2d.setFont(font);
            // randomise the location a little
            x += xGap + Math.abs(r.nextInt()) % (xGap / 2 + 1);
            y = yGap + Math.abs(r.nextInt()) % 20;
            g2d.drawChars(text.toCharArray(), i, 1, x, y);
        }
        // create another noisy background
        for (int i = 0; i < width - 10; i += 30) {
            int p = Math.abs(r.nextInt()) % width;
            int q = Math.abs(r.nextInt()) % width;
            int colorIndex = Math.abs(r.nextInt()) % 200;
            g2d.setColor(new Color(colorIndex, colorIndex, colorIndex));
            g2d.drawLine(p, 0, i + p, q);
            g2d.drawLine(p, 0, i + yGap, height);
        }
        g2d.dispose();
        distortion(bufferedImage);
        return bufferedImage;
    }

    private static void distortion(BufferedImage buf) {
        int x=0, y=0;
        WritableRaster wraster = buf.getRaster();
        
        try {
        // shift each row right by x pixels, wrapping the tail to the start
        for(x=1, y=0;
                y < height; y++) {
            // Both slices are read from getData copies before either write, so the wrapped tail
            // comes from the unshifted row; in the three-byte BGR layout each pixel is three array
            // elements.
            byte []pixels = (byte [])
            buf.getData().getDataElements(0, y, width-x, 1, null );
            byte []pixelsl = (byte [])
            buf.getData().getDataElements(width-x, y, x, 1, null );
            wraster.setDataElements(x, y, width-x, 1, pixels);
            wraster.setDataElements(0, y, x, 1, pixelsl);
            // The offset for the next row comes from the current y: row 0 shifts by 1, y=10 gives
            // 5000/1500+1 = 4, y=40 gives 32000/1500+1 = 22, and y=59 gives 3481/1500+1 = 3, so
            // the shear peaks about two thirds of the way down.
            x = (y*y*height - y*y*y)/1500 +1;
        }
        } catch(ArrayIndexOutOfBoundsException aioob) {
            System.err.println("(x,y):("+x+","+y+")");
        }
    }
    
    
    /**
     * Uses the first argument as the captcha text, or TestCaptcha when none is given, and writes
     * teste.png in the working directory.
     */
    public static final void main(String []args) {
        String text;
        if (args.length<1)
            text = "TestCaptcha";
        else
            text = args[0];
        
        BufferedImage bufimg = createImage(text);
        try {
            File file = new File("teste.png");
            ImageIO.write(bufimg, "png", file);
        } catch(IOException ioe) {
            System.err.println("Erro IO");
        }
        
    }
}
