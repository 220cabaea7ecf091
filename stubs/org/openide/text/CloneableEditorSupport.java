// Stand-in of the NetBeans 3 Open API (host not served): support of text editors.
package org.openide.text;

/**
 * Support of text editors; its package holds the editor resources.
 */
public abstract class CloneableEditorSupport {
}
