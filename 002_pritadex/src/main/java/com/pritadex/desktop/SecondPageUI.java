/*
 * Builds the main Biodesktop window: a search field with four action buttons in a top strip, an
 * empty center panel, and two total labels at the bottom, each in nested BorderLayout panels with
 * colored backgrounds. The fields hold the component references that the methods share, so main
 * calls createComponets, then addComponets, then open, in that order. addComponets also wires the
 * button listeners.
 */
package com.pritadex.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SecondPageUI{
	
	String handStringButton[] = {"Mão esquerda", "Mão direita"};
	String fingerStringsButton[] = {"Dedo 1", "Dedo 2", "Dedo 3", "Dedo 4", "Dedo 5"};
	String percentageStringsButton[] = {"60%", "70%", "80%", "90%", "100%"};
	String registerBioString = "Cadastrar biometria";
	String deleteBioString = "Excluir biometria";
	String individual2 = "habilitar registro individual";
	String confirmButtonString = "Confirmar";
	String testScannerButtonString = "Testar scanner";
	String totalBioString = "Total de biometrias: ";
	String totalFuncString = "Total de funcionários: ";
	String title = "Biodesktop";
	String searchString = "Pesquisar"; 
	
	int totalBioInt;
	int totalFuncInt;
	
	
	JFrame frame;
	JPanel panel;
	JPanel panel2;
	JPanel panel3;
	JPanel panel4, panel5;
	JPanel panel6,panel7,panel8,panel9, panel10;
	JLabel totalBioLabel, totalFuncLabel;
	JTextField search;
	JButton registerBioButton, deleteBioButton, confirmBioButton;
	JButton testScannerButton;
	
	void addListener() {
		registerBioButton.addActionListener((e)->{
		
		});
		
		deleteBioButton.addActionListener((e)->{
			
		});
		
		confirmBioButton.addActionListener((e)->{
			
		});
		
		testScannerButton.addActionListener((e)->{
			
		});
	}
	
	/**
	 * Only creates the components. Laying them out is left to addComponets, which needs every
	 * field set here.
	 */
	void createComponets(String registerBioButtonString, String deleteBioButtonString, String confirmButtonString, String testScannerButtonString) {
		panel = new JPanel();
		panel2 = new JPanel();
		panel3 = new JPanel();
		panel6 = new JPanel();
		panel7 = new JPanel();
		panel8 = new JPanel();
		panel9 = new JPanel();
		panel10 = new JPanel();
		totalBioLabel = new JLabel();
		totalFuncLabel = new JLabel();
		
		search = new JTextField();
		registerBioButton = new JButton(registerBioButtonString);
		deleteBioButton = new JButton(deleteBioButtonString);
		confirmBioButton = new JButton(confirmButtonString);
		testScannerButton = new JButton(testScannerButtonString);
	}
	
	/**
	 * The parameters shadow the same-named string fields, and main passes those fields in, so the
	 * search field starts with the text Pesquisar rather than a placeholder.
	 */
	void addComponets(String totalBioString, String totalFuncString, String searchString) {
		totalBioLabel.setText(totalBioString);
		totalFuncLabel.setText(totalFuncString);
		search.setText(searchString);
		
		panel.setVisible(true);
		panel2.setVisible(true);
		panel3.setVisible(true);
		panel.setLayout(new BorderLayout());
		panel2.setLayout(new BorderLayout());
		panel3.setLayout(new BorderLayout());
		panel.setBackground(Color.RED);
		panel2.setBackground(Color.BLUE);
		// In the frame's NORTH slot, BorderLayout keeps this preferred height, so the top strip is
		// 100 pixels tall.
		panel.setPreferredSize(new Dimension(100,100));
		panel2.setPreferredSize(new Dimension(100,100));
		
		panel6.setVisible(true);
		panel7.setVisible(true);
		panel8.setVisible(true);
		panel9.setVisible(true);
		panel10.setVisible(true);
		panel6.setLayout(new BorderLayout());
		panel7.setLayout(new BorderLayout());
		panel8.setLayout(new BorderLayout());
		panel9.setLayout(new BorderLayout());
		panel10.setLayout(new BorderLayout());
		panel6.setBackground(Color.MAGENTA);
		panel7.setBackground(Color.CYAN);
		panel8.setBackground(Color.ORANGE);
		panel9.setBackground(Color.PINK);
		panel10.setBackground(Color.LIGHT_GRAY);
		panel6.setPreferredSize(new Dimension(50,50));
		panel7.setPreferredSize(new Dimension(50,50));
		panel8.setPreferredSize(new Dimension(50,50));
		panel9.setPreferredSize(new Dimension(50,50));
		panel10.setPreferredSize(new Dimension(50,50));
		
		
		// panel6, 50 pixels high, takes the bottom of the top strip, which leaves the search field
		// in CENTER the other 50 of its 100 pixels.
		panel.add(panel6, BorderLayout.SOUTH);
		panel3.add(panel7, BorderLayout.SOUTH);

		// BorderLayout honors only the width of WEST and EAST children and only the height of
		// SOUTH children, while the CENTER child stretches, so each of these 20 by 20 sizes acts
		// on one axis at most.
		search.setPreferredSize(new Dimension(20, 20));
		confirmBioButton.setPreferredSize(new Dimension(20,20));
		testScannerButton.setPreferredSize(new Dimension(20,20));
		registerBioButton.setPreferredSize(new Dimension(20,20));
		deleteBioButton.setPreferredSize(new Dimension(20,20));
		
		panel.add(search, BorderLayout.CENTER);
		panel6.add(confirmBioButton, BorderLayout.SOUTH);
		panel6.add(testScannerButton, BorderLayout.CENTER);
		panel6.add(registerBioButton, BorderLayout.WEST);
		panel6.add(deleteBioButton, BorderLayout.EAST);
		panel7.add(totalBioLabel, BorderLayout.EAST);
		panel7.add(totalFuncLabel, BorderLayout.WEST);
	
		// Runs last because the listeners attach to buttons that must already exist.
		addListener();
	}
	
	void open(String title, int w, int h) {
		
		frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new BorderLayout());
		frame.add(panel, BorderLayout.NORTH);
		frame.add(panel2, BorderLayout.CENTER);
		frame.add(panel3, BorderLayout.SOUTH);
		frame.setSize(w, h);
		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
		// pack runs after setSize, so the final size comes from the preferred sizes, not from w
		// and h. The content comes out about 100 wide and 250 tall: 100 for north, 100 for center
		// and 50 from panel7 in the south.
		frame.pack();
	}
	
	public static void main(String[] args) {
		SecondPageUI i = new SecondPageUI();
		i.createComponets(i.registerBioString, i.deleteBioString, i.confirmButtonString, i.testScannerButtonString);
		i.addComponets(i.totalBioString, i.totalFuncString, i.searchString);
		i.open(i.title, 600, 500);
	}

}
