package com.pritadex.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;

public class PDFTest {

	@Test
	public void mainPrintsTextOfPdf() throws Exception {
		File file = File.createTempFile("recibo", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				// Helvetica is one of the standard 14 fonts, so no font file has to be embedded.
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(72, 700);
				cs.showText("Comprovante de registro");
				cs.endText();
			}
			// The document is saved and closed before main opens the file.
			doc.save(file);
		}

		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// UTF-8 on both the PrintStream and toString, so the captured bytes decode as they were
		// written.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			PDF.main(new String[] { file.getPath() });
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("Comprovante de registro"));
	}
}
