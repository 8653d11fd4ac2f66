package com.pritadex.utils;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDF {

    public static final void main(String args[]) throws IOException {
        if (args.length < 1) {
            return;
        }
        PDDocument pdf = PDDocument.load(new File(args[0]));
        PDFTextStripper stripper = new PDFTextStripper();
        String plainText = stripper.getText(pdf);
        System.out.println(plainText);
    }
}
