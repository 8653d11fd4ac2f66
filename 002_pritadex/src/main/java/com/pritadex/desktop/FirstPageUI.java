/*
 * Builds a small Swing window holding two labels, two text fields and two buttons, with a listener
 * on the first button. The methods share the component fields, so main must create them before
 * addComponets fills the panel and before open places the panels in a frame.
 */
package com.pritadex.desktop;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FirstPageUI {
	
	
	Scanner<JPanel> scanner;
	JFrame frame;
	
	JButton btn;
	JButton btn2;
	JLabel lblClientid;
	JLabel lblNroRep;
	JTextField tfClientid;
	JTextField tfNroRep;
	JPanel panel;
	JPanel fpPanel;
	
	void addListener() {
		btn.addActionListener((e)->{
			
		});
	}
	
	void createPrimaryComponets() {
		panel = new JPanel();
		fpPanel = new JPanel();
	}
	
	/**
	 * Must run before addComponets and addListener, which use these fields directly.
	 */
	void createSegundaryComponets(String nameBtn, String nameBtn2) {
		lblClientid = new JLabel();
		lblNroRep = new JLabel();
		tfClientid = new JTextField();
		tfNroRep = new JTextField();
		btn = new JButton(nameBtn);
		btn2 = new JButton(nameBtn2);
	}
	
	void addComponets() {
		lblClientid.setText("test1");
		lblNroRep.setText("test2");
		tfClientid.setText("text insert");
		tfNroRep.setText("text insert");
		
		panel.setVisible(true);
		fpPanel.setVisible(true);

		panel.add(lblClientid);
		panel.add(lblNroRep);
		panel.add(tfClientid);
		panel.add(tfNroRep);
		panel.add(btn);
		panel.add(btn2);		
		addListener();
	}
	
	/**
	 * Both panels go to the center of the content pane's default BorderLayout, so panel, added
	 * second, takes that slot over fpPanel.
	 */
	void open(String title, int w, int h) {
		frame = new JFrame(title);
		frame.add(fpPanel);
		frame.add(panel);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(w, h);
		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
	}
	
	public static void main(String[] args) {
		FirstPageUI i = new FirstPageUI();
		i.createSegundaryComponets("teste", "teste2");
		i.createPrimaryComponets();
		i.addComponets();
		i.open("Biodesktop - ", 600, 500);
	}

}
