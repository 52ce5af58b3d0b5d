// Stand-in for the class that the host bundles: no served package has it.
package com.l2fprod.common.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Prompt text shown inside an empty text field.
 */
@SuppressWarnings("serial")
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

	public enum Show {
		ALWAYS, FOCUS_LOST
	}

	private final JTextComponent component;
	private Show show = Show.ALWAYS;

	public TextPrompt(String text, JTextComponent component) {
		super(text);
		this.component = component;
		setFont(component.getFont());
		setForeground(component.getForeground());
		component.setLayout(new BorderLayout());
		component.add(this);
		component.addFocusListener(this);
		component.getDocument().addDocumentListener(this);
		checkForPrompt();
	}

	public void changeAlpha(float alpha) {
		Color c = getForeground();
		setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (alpha * 255)));
	}

	public void changeStyle(int style) {
		setFont(getFont().deriveFont(style));
	}

	public void setShow(Show show) {
		this.show = show;
		checkForPrompt();
	}

	private void checkForPrompt() {
		setVisible(component.getText().isEmpty() && (show == Show.ALWAYS || !component.hasFocus()));
	}

	@Override
	public void focusGained(FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void focusLost(FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
