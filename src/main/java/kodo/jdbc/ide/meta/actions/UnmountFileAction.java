/*
 * Lets the user unmount mapping files from the repository through a modal dialog. `doAction` sorts
 * the mounted files, wraps them in a list model that also listens to the repository, and registers
 * that model as a file listener. The model stays registered while the modal dialog is open, which
 * keeps the list in step with mounts and unmounts, and is removed in a `finally` block once the
 * dialog closes.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XList;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.IdeUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.FileRepositoryListener;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

import serp.util.Localizer;

/**
 * Unmount a file.
 *
 */
public class UnmountFileAction extends AbstractRootAction
    implements RootAction {

    private static final Localizer _loc = Localizer.forPackage
        (UnmountFileAction.class);

    public static final String NAME = _loc.get("unmount-label");
    private static final Icon ICON = getIcon(UnmountFileAction.class);

    public UnmountFileAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    /**
     * Enabled only while at least one file is mounted; a null array counts as none.
     */
    public boolean isActionEnabled() {
        File[] f = this.getRepository().getMountedFiles();
        return f != null && f.length > 0;
    }

    /**
     * Synchronized so two invocations on this action instance cannot overlap while the modal
     * dialog is open.
     */
    public synchronized void doAction(IdeMappingRepository repos) {
        File[] files = repos.getMountedFiles();
        // Orders files by absolute path; any non-File element sorts after the files, so the
        // comparator never casts a wrong type.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (!(o1 instanceof File))
                    return 1;
                if (!(o2 instanceof File))
                    return -1;
                return ((File) o1).getAbsolutePath().
                    compareTo(((File) o2).getAbsolutePath());
            }
        });
        FileList list = new FileList(this, files);
        // Registered before the dialog opens so repository changes during the session update the
        // list.
        repos.addFileListener(list);

        // The dialog is modal, so `doPresentation` returns only after it is hidden; `finally` then
        // detaches the listener even if building the dialog throws.
        try {
            doPresentation(repos, list);
        } finally {
            repos.removeFileListener(list);
        }
    }

    private void doPresentation(final IdeMappingRepository repos,
        final FileList files) {
        // Modal dialog owned by the workbench frame, so `show()` blocks the caller.
        final JDialog dialog = new XDialog(getWorkbench().getManager().
            getFrame(), _loc.get("unmount-title"), true);

        JPanel panel = new XPanel(new GridBagLayout());
        dialog.setContentPane(panel);

        // Row 0 holds the help label across both columns, filled horizontally.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 8, 10, 8);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel label = new XLabel(_loc.get("unmount-help"));
        panel.add(label, gbc);

        // The list goes to column 0 starting at row 1 (0 + the label's height of 1), spanning 4
        // rows and taking the extra space in both directions.
        gbc.weighty = 1;
        gbc.weightx = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy += gbc.gridheight;
        gbc.gridwidth = 1;
        gbc.gridheight = 4;
        final JList list = new XList(files);
        list.setVisibleRowCount(10);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scroll = new XScrollPane(list,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setMaximumSize(new Dimension(400, 100));
        panel.add(scroll, gbc);

        final JButton remove = new XButton(IdeConstants.REMOVE);
        // Starts disabled because a fresh list has no selection; the listener below keeps this in
        // step.
        remove.setEnabled(list.getSelectedIndex() >= 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Remove sits beside the list in column 1, row 1, with no horizontal weight.
        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        panel.add(remove, gbc);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                remove.setEnabled(list.getSelectedIndex() >= 0);
            }
        });
        // Unmounts each selected file through the repository; the list itself is not edited here
        // and changes only through the listener callbacks.
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Object[] values = list.getSelectedValues();
                for (int i = 0; values != null && i < values.length; i++) {
                    File file = (File) values[i];
                    if (file != null)
                        repos.unmountFile(file);
                }
            }
        });

        // Close goes in column 1, row 2, directly under Remove.
        gbc.gridy++;
        JButton close = new XButton(IdeConstants.CLOSE);
        panel.add(close, gbc);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.hide();
            }
        });

        // `pack` lays out the components, then the fixed 400x300 size overrides the packed size
        // before centering on the workbench frame.
        dialog.pack();
        dialog.setSize(new Dimension(400, 300));
        IdeUtils.center(dialog, getWorkbench().getManager().getFrame());
        dialog.show();
    }

    /**
     * List model for the dialog that doubles as a repository file listener, so it reflects mounts
     * and unmounts made while the dialog is open.
     */
    private static class FileList extends DefaultListModel
        implements FileRepositoryListener {

        private final UnmountFileAction owner;

        /**
         * Copies the sorted files in order; later additions are appended at the end, not sorted
         * in.
         */
        FileList(UnmountFileAction owner, File[] files) {
            this.owner = owner;
            for (int i = 0; i < files.length; i++)
                addElement(files[i]);
        }

        /**
         * Skips files already listed, so a repeated add event never duplicates an entry.
         */
        public void fileAdded(File f) {
            if (!this.contains(f))
                addElement(f);
        }

        /**
         * A file that is not listed is simply ignored.
         */
        public void fileRemoved(File f) {
            removeElement(f);
        }
    }
}
