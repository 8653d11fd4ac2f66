package com.pritadex.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Classe responsável por gerar codigo de barras Intercalado de 2 de 5.
 */
public class Barcode {
    /**
     * Each digit pair selects ten consecutive characters starting at 10 times the pair's value. A
     * '0' gives a narrow element and any other character a wide one. Pairs reach 99, so indexes go
     * up to 999.
     */
    private static char []bits = "0000111100010010100100011010010101101000000011100101001110000001111000000010110101001011000001101100100001011011000000111001000011110100001010000100111100010010100101001010000001111100000110100100011000100101100110000011001100001101110000100010010011011001001000110100100010000111011000011000110001101010010100111000000110110000011111000000101001000111100100001011010000101000010111100001001011000100000011011001001000110001100011010110001000001100110100110010000111001000001001110100100110000110011010001101001100100001100110000111011000001000110001110011000010011100001000100101110010010010011001000010110100011010000100111000010111100000001011000101101100000011110000001010010101101001000011100100000001111001000010110001001011010100101000000110110100011010000101101000000011110100001110000100111010000111001100001001100100100111010010001000011001110001100010010110001000001101110000110010010011000010011100011000100100110010010111001000001001100101100110000011011000001000110101100011000011001100".toCharArray();
    
    /**
     * Desenha caracteres de inicio.
     * @param gr Grafico para desenhar
     * @param narrow Tamanho de barra pequena
     * @param height Altura da imagem
     */
    private static void drawStart(Graphics2D gr, int narrow, int height) {
        // The start pattern covers four narrow units and ends at 4*narrow, where drawBarcode
        // begins.
        int x = 0;
        gr.setColor(Color.BLACK);
        gr.fillRect(x, 0, narrow, height);
        x += narrow;
        gr.setColor(Color.WHITE);
        gr.fillRect(x, 0, narrow, height);
        x += narrow;
        gr.setColor(Color.BLACK);
        gr.fillRect(x, 0, narrow, height);
        x += narrow;
        gr.setColor(Color.WHITE);
        gr.fillRect(x, 0, narrow, height);
    }
    
    /**
     * Desenha caracteres de fim.
     * @param gr Grafico para desenhar
     * @param narrow Tamanho de barra pequena
     * @param height Altura da imagem
     */
    private static void drawStop(Graphics2D gr, int narrow, int height) {
        // The stop pattern always starts at 400*narrow, whatever width the data used. It spans
        // 3+1+1 narrow units, which is why the image is 405 units wide.
        int x = 400*narrow;
        gr.setColor(Color.BLACK);
        gr.fillRect(x, 0, 3*narrow, height);
        x += 3*narrow;
        gr.setColor(Color.WHITE);
        gr.fillRect(x, 0, narrow, height);
        x += narrow;
        gr.setColor(Color.BLACK);
        gr.fillRect(x, 0, narrow, height);
    }
    
    /**
     * Desenha codigo de barras a partir do numero gerado pela aplicação.
     * @param gr Grafico para desenhar
     * @param barcode Numero gerado pela aplicação.
     * @param narrow Tamanho da barra da codificação intercalada
     * @param height Altura da imagem
     */
    private static void drawBarcode(Graphics2D gr, String barcode,int narrow, int height) {
        int len = barcode.length();
        int x = narrow*4;
        // Digits are taken in pairs, so with an odd length the last digit is never drawn.
        for(int i = 0; i+1 < len; i+=2) {
            int par, bit_index;
            try {
                // A non-numeric pair prints an error and returns, leaving the bars already drawn
                // in the image.
                par = Integer.parseInt(barcode.substring(i, i+2));
                bit_index = 10*par;
            } catch(NumberFormatException nfe) {
                System.err.println("Codigo de barras invalido: "+ barcode);
                return;
            }
            for(int k = 0; k < 10; k++) {
                // Elements alternate bar and space, starting with a black bar.
                if(k%2==0)
                    gr.setColor(Color.BLACK);
                else 
                    gr.setColor(Color.WHITE);
                int bar;
                if(bits[bit_index+k]=='0')
                    bar = narrow;
                else
                    bar = narrow*3;
                gr.fillRect(x, 0, bar, height);
                x += bar;
            }
        }
    }
    
    /**
     * Gera imagem com codigo de barras intercalado apartir do codigo gerado pela aplicação.
     * @param height Altura da imagem.
     * @return Imagem bitmap com codigo de barras.
     */
    public static BufferedImage generateBarcode(String barcodeNumber, int height) {
        // Bar width grows with height. Height 50 gives narrow 1 and width 405, and height 120
        // gives narrow 3 and width 1215.
        int narrow = 1 + height/60;
        int width = narrow*405;
        // A one-bit image stores only pure black and white.
        BufferedImage bufImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D gr = bufImage.createGraphics();
        gr.setColor(Color.WHITE);
        // White is filled first so that areas no pattern paints read as spaces.
        gr.fillRect(0, 0, width, height);
        drawStart(gr, narrow, height);
        drawBarcode(gr, barcodeNumber, narrow, height);
        drawStop(gr, narrow, height);
        return bufImage;
    }
    
    /**
     * Salva codigo de barras em arquivo.
     * @param bufImage Imagem com codigo de barras
     * @param filename Nome do arquivo gerado
     * @throws IOException 
     */
    public static void saveBarcode(BufferedImage bufImage, String filename) throws IOException {
        // ".png" is always appended to the given name.
        File file = new File(filename+".png");
        ImageIO.write(bufImage, "png", file);
    }
}
