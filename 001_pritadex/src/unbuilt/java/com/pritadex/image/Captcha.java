/*
 * Builds a 300x60 captcha image for a word and can write it to a PNG file. createImage paints a
 * gradient background, grey noise lines, the word's characters in orange at random offsets, and a
 * second set of noise lines. It then passes the finished image to distortion, which shifts each
 * pixel row sideways by an amount that follows a curve down the image. main drives this with a
 * word from the command line or a default word.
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

public class Captcha {
    static final int width = 300;
    static final int height = 60;

    /**
     * Cria uma imagem Captcha.
     *
     * @param string Palavra que será representada na imagem.
     */
    public static BufferedImage createImage(String string) {
        int fontBase = 30;
        int posBase = 25;
        int fontSize[] = {26, 29, 27, 28};
        String fontName[] = {"Arial"};
        Color c1 = new Color(0x3c, 0x3c, 0x3c);
        Color c2 = new Color(0x8c, 0x8c, 0x8c);
        Color c3 = new Color(0xff, 0x99, 0x00);
        BufferedImage image =
                new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2 = image.createGraphics();
        RenderingHints hints =
                new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHints(hints);
        // A cyclic gradient that repeats every 30 pixels vertically (height/2), running from dark
        // to mid grey.
        g2.setPaint(new GradientPaint(0.0f, 0.0f, c1, 0.0f,
                (float) height / 2.0f, c2, true));
        g2.fillRect(0, 0, width, height);
        Random r = new Random();
        // a takes the values 0, 30, ..., 270, giving ten iterations, each drawing two lines in a
        // random grey from 0 to 199.
        for (int a = 0; a < (width - 10); a += 30) {
            int c = Math.abs(r.nextInt()) % width;
            int color = Math.abs(r.nextInt()) % 200;
            g2.setColor(new Color(color, color, color));
            g2.drawLine(a, c, width, height);
            g2.drawLine(c, a, a, height);
        }
        g2.setColor(c3);
        int tempx = 0;
        int tempy = 0;
        for (int b = 0; b < string.length(); b++) {
            g2.setFont(new Font(fontName[b % fontName.length], Font.BOLD,
                    fontSize[b % fontSize.length]));
            // x grows by 30 to 44 pixels per character, so the n-th character starts no earlier
            // than 30n. The baseline y falls between 25 and 44, and font sizes cycle through
            // fontSize by character index.
            tempx += fontBase + Math.abs(r.nextInt()) % 15;
            tempy = posBase + Math.abs(r.nextInt()) % 20;
            g2.drawChars(string.toCharArray(), b, 1, tempx, tempy);
        }
        for (int a = 0; a < (width - 10); a += 30) {
            int c1_ = Math.abs(r.nextInt()) % width;
            int c2_ = Math.abs(r.nextInt()) % width;
            int color = Math.abs(r.nextInt()) % 200;
            g2.setColor(new Color(color, color, color));
            g2.drawLine(c1_, 0, c1_ + a, c2_);
            g2.drawLine(c1_, 0, a + 25, height);
        }
        // The graphics context is released before distortion edits the raster directly.
        g2.dispose();

        distortion(image);
        return image;
    }

    /**
     * Implementa a distorção.
     *
     * @param image Imagem Captcha.
     */
    private static void distortion(BufferedImage image) {
        int shift = 1;
        int a = 0;
        byte[] line = null;
        byte[] line2 = null;
        WritableRaster src = image.getRaster();
        try {
            for (a = 0; a < height; a++) {
                // getData returns a copy of the image, so both reads see the row as it was before
                // this iteration's writes. The row's first width-shift pixels move right by shift,
                // and its last shift pixels wrap around to the left edge.
                line = (byte[]) image.getData().getDataElements(0, a, width - shift, 1, null);
                line2 = (byte[]) image.getData().getDataElements(width - shift, a, shift, 1, null);
                src.setDataElements(shift, a, width - shift, 1, line);
                src.setDataElements(0, a, shift, 1, line2);
                // The next row's shift is a²(60−a)/1500+1 with integer division: a=10 gives 4,
                // a=40 gives the peak of 22, and a=59 gives 3. Row 0 uses the initial 1, and the
                // middle rows move the most.
                shift = (a * a * height - a * a * a) / (width * height / 12) + 1;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // If a shift runs outside the row, the remaining rows are left unshifted and the
            // failing shift and row are printed.
            System.err.println("(x,y):(" + shift + "," + a + ")");
        }
    }

    /**
     * Função principal de geração da imagem Captcha.
     */
    public static final void main(String args[]) {
        String str;
        if (args.length < 1) str = "TestCaptcha";
        else str = args[0];
        BufferedImage ii = createImage(str);
        try {
            // Written as teste.png in the working directory.
            ImageIO.write(ii, "png", new File("teste.png"));
        } catch (IOException e) {
            System.err.println("Erro IO");
        }
    }

}
