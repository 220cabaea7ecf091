package kodo.jdbc.integration.eclipse;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.graphics.Color;

/**
 *  Provides an output stream for a document.
 */
public class DocumentOutput
    extends OutputStream {
    /**
     * Holds written characters until flush, which swaps in a new buffer and appends the old one to
     * the document.
     */
    private StringBuffer _buff = new StringBuffer();
    private final IDocument _doc;
    private final TextViewer _viewer;
    private Color _color;

    /**
     *  Constructor.
     *
     *  @param viewer the viewer showing the document, may be null
     *  @param doc the document we will be writing to
     *  @param color the color for our text
     */
    public DocumentOutput(TextViewer viewer, IDocument doc, Color color) {
        _viewer = viewer;
        _doc = doc;
        _color = color;
    }

    /**
     *  Returns the color being used for the text.
     */
    public Color getColor() {
        return _color;
    }

    public synchronized void clear() {
        _doc.set("");

        if (_viewer != null) {
            _viewer.refresh();
        }
    }

    /**
     * Each byte is taken as one char, so multi-byte encodings are not decoded.
     */
    public synchronized void write(int b) {
        _buff.append((char) b);
    }

    public synchronized void flush()
        throws IOException {
        StringBuffer buff = _buff;
        _buff = new StringBuffer();

        try {
            // The length before the append is where the new text starts, so only that range gets
            // the color.
            int length = _doc.getLength();
            _doc.replace(_doc.getLength(), 0, buff.toString());

            // Color is applied only when both a viewer and a color exist; the text is appended
            // either way.
            if ((_viewer != null) && (_color != null)) {
                _viewer.setTextColor(_color, length, buff.length(), false);
                _viewer.getControl().redraw();
            }
        } catch (BadLocationException ble) {
            // Wraps the document error so callers only need to handle IOException.
            throw new IOException(ble.toString());
        }
    }
}
