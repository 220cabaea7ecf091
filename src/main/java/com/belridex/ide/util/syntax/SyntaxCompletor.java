/*
 * Binds Tab in a text component to a completion action. The action relexes the component's text,
 * finds the last token starting before the caret and asks the lexer for completions of it. A
 * single completion is applied at once, and several are shown in a popup at the caret. Each item
 * either replaces the token or is inserted after it, as the lexer's isReplaceable decides.
 */
package com.belridex.ide.util.syntax;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class SyntaxCompletor

extends AbstractAction
	
{
	final SyntaxLexer lexer;
	final JTextComponent comp;
	
	public SyntaxCompletor(SyntaxLexer lexer, JTextComponent comp)
	{
		super("Complete");

		this.lexer = lexer;
		this.comp = comp;
	}

	public static void installCompletor(SyntaxLexer lexer, JTextComponent comp)
	{
		SyntaxCompletor comp_ = new SyntaxCompletor(lexer, comp);
		comp_.installKeyBindings();
	}

	public void installKeyBindings()
	{
		Object name = getValue("Name");

		// Condition 0 is WHEN_FOCUSED, so the binding applies while the component has focus.
		comp.getInputMap(0).put(KeyStroke.getKeyStroke("TAB"), name);
		comp.getActionMap().put(name, this);
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			complete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void complete()
		throws IOException
	{
		lexer.reset(new StringReader(comp.getText()));
		int pos = comp.getCaretPosition();
			
		SyntaxToken prev = null;
		SyntaxToken tok;
		while ((tok = lexer.getNextToken()) != null)
		{
			// The first token starting at or after the caret stops the scan: with the caret at 5
			// and tokens starting at 0 and 5, the token at 0 is completed.
			if (tok.getCharStart() >= pos)
			{
				complete(prev);
				return;
			}

			prev = tok;
		}
			
		// Reached when every token starts before the caret, or with null when the text yields no
		// tokens.
		complete(prev);
	}
	
	public void complete(final SyntaxToken tok)
	{
		final Set completions = lexer.complete(tok);

		if (completions == null || completions.size() == 0)
			return;
		
		JPopupMenu menu = new JPopupMenu();
		menu.setFont(comp.getFont());

		ArrayList actions = new ArrayList();
				
		Iterator items = completions.iterator();
		while (items.hasNext())
		{
		    final String item = (String) items.next();
		    
		    actions.add(new AbstractAction ("<html><small>" + item + "</small></html>")
						{
							public void actionPerformed (ActionEvent e)
							{
								Document doc = comp.getDocument();

								try
								{
									if (lexer.isReplaceable (tok, item))
									{
										// A null token means no token preceded the caret, so the
										// item goes in at offset 0.
										if (tok != null)
											doc.remove (tok.getCharStart(), tok.getCharEnd() - tok.getCharStart());
										
										doc.insertString (tok == null ? 0 : tok.getCharStart(), item, null);
									}
									else
									{
										doc.insertString (tok == null ? 0 : tok.getCharEnd(), item, null);
									}
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}									  
							}
						});
		}

		// A lone completion is applied directly with a null event, which the item action never
		// reads, and no menu is shown.
		if (actions.size() == 1)
		{
		    ((Action) actions.get(0)).actionPerformed(null);
		    return;
		}
				
		Iterator actionIterator = actions.iterator();
		while (actionIterator.hasNext())
		    menu.add((Action) actionIterator.next());

		menu.addKeyListener(new KeyListener()
		    {
			public void keyPressed(KeyEvent e) { } 
			public void keyReleased(KeyEvent e) { }
			public void keyTyped(KeyEvent e) { }
		    }
		    );

		Rectangle visible = null;
		try
		{
			// Places the popup at the caret's on-screen rectangle, falling back to the magic caret
			// position when mapping fails.
			visible = comp.modelToView(comp.getCaretPosition());
		}
		catch (BadLocationException ble)
		{
		}

		Point pos;
		
		if (visible != null)
		{
			pos = new Point(visible.x, visible.y);		  
		}
		else
		{
		    pos = comp.getCaret().getMagicCaretPosition();
		}

		if (menu != null && comp != null && pos != null)
			menu.show(comp, pos.x, pos.y);	
	}
}
