/*
 * Paints a styled document by relexing its whole text and giving each token's span the style
 * mapped to the token's syntax tag. Subclasses provide the document, and the lexer is fixed at
 * construction. Requests go through the inner Colorer, which either runs at once or queues itself
 * on the Swing event thread. A shared request set collapses bursts of requests into one pass, and
 * every pass ignores the requested range and recolors from offset zero to the end.
 */
package com.belridex.ide.util.syntax;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public abstract class SyntaxColorer
{
	public final static int SIZE = 11;
	public final static String FAMILY = "Monospaced";

	private final SyntaxLexer lexer;
	private final Colorer colorer;
	private Map styleMap = createDefaultStyleMap();
	/**
	 * False means color requests are deferred to the event thread via invokeLater.
	 */
	private boolean updateImmediately = false;

	public SyntaxColorer(SyntaxLexer lexer) {
		this.lexer = lexer;
		// createColorer is overridable and runs inside this constructor, so a subclass override
		// runs before that subclass's own fields are initialized.
		this.colorer = createColorer();
	}

	public abstract StyledDocument getDocument();

	protected Colorer createColorer() {
		return new Colorer();
	}

	protected Colorer getColorer() {
		return colorer;
	}

	public AttributeSet getStyle(String style) {
		return (AttributeSet) styleMap.get(style);
	}

	protected Map createDefaultStyleMap()
	{
		Map styles = new HashMap();

		styles.put(SyntaxToken.TAG_BODY, style(Color.black, false));
		styles.put(SyntaxToken.TAG_REFERENCE, style(Color.black, false));
		styles.put(SyntaxToken.TAG_NAME, style(new Color( 0x236E25 ), false));
		styles.put(SyntaxToken.TAG_RESERVEDWORD, style(new Color( 0xff ), false));
		styles.put(SyntaxToken.TAG_TAG, style(new Color( 0x760F50 ), false));
		styles.put(SyntaxToken.TAG_ENDTAG, style(new Color( 0x760F50 ), false));
		styles.put(SyntaxToken.TAG_IDENTIFIER, style(Color.black , false));
		styles.put(SyntaxToken.TAG_LITERAL, style(new Color( 0x891315 ) , false));
		styles.put(SyntaxToken.TAG_VALUE, style(new Color( 0x891315 ), false));
		styles.put(SyntaxToken.TAG_TEXT, style(Color.black, false));
		styles.put(SyntaxToken.TAG_SEPARATOR, style(new Color( 0x80 ), false));
		styles.put(SyntaxToken.TAG_OPERATOR, style(Color.black, false));
		styles.put(SyntaxToken.TAG_COMMENT, style(new Color( 0x236E25 ), false));
		styles.put(SyntaxToken.TAG_PREPROCESSOR, style(new Color( 0xA020F0 ), false));
		styles.put(SyntaxToken.TAG_WHITESPACE, style(Color.black, false));
		styles.put(SyntaxToken.TAG_ERROR, style(Color.red, false));
		styles.put(SyntaxToken.TAG_UNKNOWN, style(Color.orange, false));
		
		return styles;
	}

	private static AttributeSet style(Color fg, boolean bold)
	{
		return style(FAMILY, SIZE, null, fg, bold, false);
	}

	private static AttributeSet style(String family, int size, Color bg, Color fg,
										boolean bold, boolean italic)
	{
		SimpleAttributeSet set = new SimpleAttributeSet();

		StyleConstants.setFontFamily(set, family);
		StyleConstants.setFontSize(set, size);

	  	if (bg != null)
			  StyleConstants.setBackground(set, bg);
	
		StyleConstants.setForeground(set, fg);
		StyleConstants.setBold(set, bold);
		StyleConstants.setItalic(set, italic);

		return set;
	}

	public void setStyleMap(Map styleMap) {
		this.styleMap = styleMap;
	}

	public Map getStyleMap() {
		return styleMap;
	}

	public void setUpdateImmediately(boolean updateImmediate) {
		this.updateImmediately = updateImmediate;
	}

	public boolean getUpdateImmediately() {
		return updateImmediately;
	}

	public void reset() {
		// The range only starts a request; the pass itself always relexes the whole document.
		colorer.color(0, getText(getDocument()).length());
	}

	private synchronized void setTokenStyle(SyntaxToken tok)
	{	
		int start = tok.getCharStart();
		// Because charEnd is one past the last character, a token spanning 4 to 7 restyles three
		// characters.
		int len = tok.getCharEnd() - start;

		// The final true replaces, rather than merges, the existing attributes on the span.
		getDocument().setCharacterAttributes(start, len, 
											 getStyle(tok.getSyntaxTag()), true);
	}

	private static String getText(Document doc) {
		try	{
			return doc.getText(0, doc.getLength());
		} catch (javax.swing.text.BadLocationException ble) {
			throw new IllegalArgumentException(ble.toString());
		}
	}

	private static class DocumentReader extends StringReader {
		private final SyntaxColorer syntaxColorer;

		public DocumentReader(SyntaxColorer syntaxColorer) {
			// Snapshots the full document text when constructed, so the lexer reads a fixed copy
			// even if the document changes during the pass.
			super(getText(syntaxColorer.getDocument()));
			this.syntaxColorer = syntaxColorer;
		}
	}

	protected class Colorer implements Runnable {
		/**
		 * Acts as a dirty flag: adding an equal Integer again leaves one element, so many requests
		 * before a run produce a single pass.
		 */
		private Set requests = Collections.synchronizedSet(new HashSet());

		public void colorAll() {
			color(0, getDocument().getLength());
		}

		public void color(int offset, int length) {
			requests.add(new Integer(1)); // any pending request recolors the whole document
			if (!getUpdateImmediately()) {
				// Each call schedules a run, but runs after the first find the set empty and
				// return without lexing.
				SwingUtilities.invokeLater(this);
			} else {
				update();
			}
		}

		public void run() {
			update();
		}

		private boolean update() {
			// Clearing under the set's lock before lexing lets a request that arrives mid-pass
			// schedule another full pass.
			synchronized (requests) {
				if (requests.size() == 0) {
					return false;
				} else {
					requests.clear();
				}
			}

			try {
				lexer.reset(new DocumentReader(SyntaxColorer.this));
	
				SyntaxToken tok  = lexer.getNextToken();
				while (tok != null)
				{
					setTokenStyle(tok);
					tok = lexer.getNextToken();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	private static class DocumentChange {
		public final int start;
		public final int length;

		public DocumentChange(int start, int length) {
			this.start = start;
			this.length = length;
		}
	}
}
