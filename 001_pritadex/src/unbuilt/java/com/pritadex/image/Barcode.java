/*
 * Renders a numeric string as a black-and-white bar image and can save it as PNG. generateBarcode
 * sizes the image from the requested height and paints it white. It then draws a fixed start
 * pattern, the digit-pair bars and a fixed stop pattern, in that order, all using one module width
 * heightp. Digits are read two at a time, and each pair selects ten entries of the bits table that
 * set the widths of five black and five white elements.
 */
package com.pritadex.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Barcode {

	/**
	 * Ten characters per two-digit value, starting at index value*10; '0' means a one-module
	 * element and any other character a three-module element.
	 */
	private static char[] bits="0000111100010010100100011010010101101000000011100101001110000001111000000010110101001011000001101100100001011011000000111001000011110100001010000100111100010010100101001010000001111100000110100100011000100101100110000011001100001101110000100010010011011001001000110100100010000111011000011000110001101010010100111000000110110000011111000000101001000111100100001011010000101000010111100001001011000100000011011001001000110001100011010110001000001100110100110010000111001000001001110100100110000110011010001101001100100001100110000111011000001000110001110011000010011100001000100101110010010010011001000010110100011010000100111000010111100000001011000101101100000011110000001010010101101001000011100100000001111001000010110001001011010100101000000110110100011010000101101000000011110100001110000100111010000111001100001001100100100111010010001000011001110001100010010110001000001101110000110010010011000010011100011000100100110010010111001000001001100101100110000011011000001000110101100011000011001100".toCharArray();
	
	/*
	 * Desenha o padrão de inicio 0000
	 * */
	private static void drawStart(Graphics2D img, int bar, int height) {
		// Four one-module elements (black, white, black, white) fill x from 0 to 4*bar, which is
		// where drawBarcode begins.
		int x=0;
		img.setColor(Color.BLACK);
		img.fillRect(x, 0, bar, height);
		x+=bar;
		img.setColor(Color.WHITE);
		img.fillRect(x, 0, bar, height);
		x+=bar;
		img.setColor(Color.BLACK);
		img.fillRect(x, 0, bar, height);		
		x+=bar;		
		img.setColor(Color.WHITE);
		img.fillRect(x, 0, bar, height);
	}
	
	/*
	 * Desenha o padrão de fim 1000
	 * */
	private static void drawStop(Graphics2D img, int bar, int height) {	
		// The stop pattern is placed at 400 modules however far the digit bars reached; its widths
		// 3+1+1 end it at 405 modules, the image width set in generateBarcode.
		int x=400*bar;
		img.setColor(Color.BLACK);	
		img.fillRect(x, 0, bar*3, height);
		x+=bar*3;
		img.setColor(Color.WHITE);
		img.fillRect(x, 0, bar, height);
		x+=bar;
		img.setColor(Color.BLACK);
		img.fillRect(x, 0, bar, height);
	}
	
	/*
	 * Desenha o código de barras em si
	 * */
	private static void drawBarcode(Graphics2D img, String code, int bar, int height) {
		
		int codelen=code.length();
		int x=bar*4;
		
		/* Para cada caracter */
		for(int i=0;(i+1)<codelen;i+=2){
			int a,c=0;
			try {
				// A pair such as "07" parses to 7, so a=70 and bits 70 to 79 are used. With an odd
				// length the last digit is skipped by the loop bound. On a non-numeric pair
				// drawing stops, but the caller still draws the stop pattern.
				a=10*Integer.parseInt(code.substring(i, i+2));
			} catch (NumberFormatException e) {
				System.err.println("Codigo de barras invalido: "+code);
				return;
			}
			/* Para cada bit */
			while(c<10){
				// Even positions are black and odd ones white, so each pair gives alternating bars
				// starting with black.
				if((c%2)==0) img.setColor(Color.BLACK);
				else img.setColor(Color.WHITE);
				int barsize;
				if(bits[a+c]=='0') barsize=bar;
				else barsize=3*bar;
				img.fillRect(x, 0, barsize, height);	
				x+=barsize;
				c++;
			}
		}
	}
	
	/* 
	 * Cria imagem com o código 
	 * */
	public static BufferedImage generateBarcode(String code, int height) {
		// The module width grows by one for every 60 pixels of height: height 120 gives heightp 3
		// and a width of 1215.
		int heightp=1+(height/60);
		int width=heightp*405;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D d2=img.createGraphics();
		d2.setColor(Color.WHITE);
		d2.fillRect(0, 0, width, height);
		drawStart(d2, heightp, height);
		drawBarcode(d2, code, heightp, height);
		drawStop(d2, heightp, height);
		return img;
	}
	
	/**
	 * Salva uma imagem como PNG.
	 *
	 * @param img Imagem.
	 * @param filename Nome e caminho com o nome do arquivo.
	 * */
	public static void saveBarcode(BufferedImage img,String filename) throws IOException {
			// ".png" is appended here, so filename is passed without an extension.
			ImageIO.write(img, "png", new File(filename + ".png"));
	}


}
