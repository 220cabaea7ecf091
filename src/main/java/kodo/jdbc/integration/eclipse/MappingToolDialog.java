/*
 * Modal dialog that collects a schema action, three checkbox options and two optional output paths
 * for a mapping tool run. Widget values are copied into plain fields in buttonPressed before the
 * dialog closes, so the getters remain usable after open returns and the widgets are gone.
 * getSchemaWriter and getSQLWriter open a new file writer from the stored path on each call, and
 * the caller is responsible for closing it. handleAction keeps the description text in step with
 * the combo's selection.
 */
package kodo.jdbc.integration.eclipse;

import com.belridex.ide.util.IdeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import serp.util.Localizer;

/**
 * Get a file path and an action from the user
 */
public class MappingToolDialog
    extends Dialog
{
    private static final Localizer _loc =
        Localizer.forPackage(MappingToolDialog.class);

    /**
     * Joins the directory and the file name chosen in a FileDialog.
     */
    private static String SEP = System.getProperty("file.separator");

    private Combo _action;
    private Button _ignore;
    private Button _readSchema;
    private Button _dropUnused;
    private Text _desc;
    private Text _file;
    private Text _sqlFile;

    /**
     * Holds the default action passed to the constructor until buttonPressed replaces it with the
     * combo's text.
     */
    private String _schemaAction;
    private String _fileName;
    private String _sqlFileName;
    private boolean _ignoreValue;
    private boolean _readSchemaValue;
    private boolean _dropUnusedValue;

    public MappingToolDialog(Shell shell, String defaultAction)
    {
        super(shell);
        setShellStyle(SWT.RESIZE);
        _schemaAction = defaultAction;
    }

    public String getSchemaAction()
    {
        return _schemaAction;
    }

    public Writer getSchemaWriter()
        throws IOException
    {
        // A null or empty path means no schema file; otherwise FileWriter creates or truncates the
        // file, and each call opens a fresh writer.
        if (!IdeUtils.isEmpty(_fileName))
        {
            File f = new File(_fileName);
            return new BufferedWriter(new FileWriter(f));
        }
        return null;
    }

    public Writer getSQLWriter()
        throws IOException
    {
        // Applies the same rule as getSchemaWriter, but to the SQL output path.
        if (!IdeUtils.isEmpty(_sqlFileName))
        {
            File f = new File(_sqlFileName);
            return new BufferedWriter(new FileWriter(f));
        }
        return null;
    }

    public boolean getIgnoreErrors()
    {
        return _ignoreValue;
    }

    public boolean getDropUnused()
    {
        return _dropUnusedValue;
    }

    public boolean getReadSchema()
    {
        return _readSchemaValue;
    }

    protected void buttonPressed(int buttonId)
    {
        // store and continue
        _schemaAction = _action.getText();
        // Values are saved for every button, Cancel included, so callers check the result of open
        // to tell the two apart.
        _fileName = _file.getText();
        _sqlFileName = _sqlFile.getText();
        _ignoreValue = _ignore.getSelection();
        _dropUnusedValue = _dropUnused.getSelection();
        _readSchemaValue = _readSchema.getSelection();
        // The copy must happen before super.buttonPressed, which can close the dialog and dispose
        // these widgets.
        super.buttonPressed(buttonId);
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);

        // set main panel properties
        Composite panel = new Composite(composite, SWT.NONE);
        GridLayout grid = new GridLayout();
        // Four columns: the title and the description span all four, the action row splits them
        // two and two, the checkbox rows use one plus three, and the file rows use a label, a
        // two-column text field and a browse button.
        grid.numColumns = 4;
        grid.horizontalSpacing = 5;
        grid.verticalSpacing = 3;
        grid.marginWidth = 10;
        grid.marginHeight = 10;
        panel.setLayout(grid);

        // title
        Label l = new Label(panel, 16385);
        l.setText(_loc.get("mappingdialog-title"));
        GridData data = new GridData();
        data.horizontalSpan = 4;
        l.setLayoutData(data);

        // action choices
        l = new Label(panel, SWT.LEFT);
        l.setText(_loc.get("mappingdialog-action"));
        l.setToolTipText(_loc.get("mappingdialog-action-tip"));
        data = new GridData();
        data.horizontalSpan = 2;
        l.setLayoutData(data);
        // Because the combo is READ_ONLY, the user can only pick one of these six names.
        _action = new Combo(panel, SWT.DROP_DOWN | SWT.READ_ONLY);
        _action.add("add");
        _action.add("refresh");
        _action.add("build");
        _action.add("retain");
        _action.add("drop");
        _action.add("none");
        data = new GridData();
        data.horizontalSpan = 2;
        _action.setLayoutData(data);
        // Each change of selection rewrites the description text.
        _action.
            addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent se)
                {
                }

                public void widgetSelected(SelectionEvent se)
                {
                    handleAction();
                }
            });

        // action description
        Group group = new Group(panel, SWT.SHADOW_NONE);
        group.setText(_loc.get("mappingdialog-desc"));
        group.setLayout(new FillLayout());
        // The description box spans four rows and stretches as the dialog is resized.
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
            | GridData.VERTICAL_ALIGN_FILL);
        data.horizontalSpan = 4;
        data.verticalSpan = 4;
        data.widthHint = 300;
        data.heightHint = 80;
        data.horizontalAlignment = 64;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        _desc = new Text(group,
            SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        group.setLayoutData(data);

        // ignore checkbox
        l = new Label(panel, SWT.NONE);
        l.setText(_loc.get("mappingdialog-ignore"));
        l.setToolTipText(_loc.get("mappingdialog-ignore-tip"));
        data = new GridData();
        l.setLayoutData(data);
        _ignore = new Button(panel, SWT.CHECK);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 3;
        _ignore.setLayoutData(data);

        // drop unused checkbox
        l = new Label(panel, SWT.NONE);
        l.setText(_loc.get("mappingdialog-dropunused"));
        l.setToolTipText(_loc.get("mappingdialog-dropunused-tip"));
        data = new GridData();
        l.setLayoutData(data);
        _dropUnused = new Button(panel, SWT.CHECK);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 3;
        _dropUnused.setLayoutData(data);

        // read schema checkbox
        l = new Label(panel, SWT.NONE);
        l.setText(_loc.get("mappingdialog-readschema"));
        l.setToolTipText(_loc.get("mappingdialog-readschema-tip"));
        data = new GridData();
        l.setLayoutData(data);
        _readSchema = new Button(panel, SWT.CHECK);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 3;
        _readSchema.setLayoutData(data);

        // schema file loc
        l = new Label(panel, SWT.NONE);
        l.setText(_loc.get("mappingdialog-file"));
        l.setToolTipText(_loc.get("mappingdialog-file-tip"));
        data = new GridData();
        l.setLayoutData(data);
        _file = new Text(panel, SWT.BORDER | SWT.SINGLE);
        // FILL_HORIZONTAL with a 120-pixel width hint lets the path field widen when the dialog
        // grows.
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 120;
        data.horizontalSpan = 2;
        _file.setLayoutData(data);
        Button browseButton = new Button(panel, SWT.PUSH);
        browseButton.setText(_loc.get("mappingdialog-filechoose"));
        data = new GridData();
        data.horizontalAlignment = 64;
        browseButton.setLayoutData(data);
        browseButton.
            addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent se)
                {
                }

                public void widgetSelected(SelectionEvent se)
                {
                    handleFile();
                }
            });

        // sql file loc
        l = new Label(panel, SWT.NONE);
        l.setText(_loc.get("mappingdialog-sqlfile"));
        l.setToolTipText(_loc.get("mappingdialog-sqlfile-tip"));
        data = new GridData();
        l.setLayoutData(data);
        _sqlFile = new Text(panel, SWT.BORDER | SWT.SINGLE);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 120;
        data.horizontalSpan = 2;
        _sqlFile.setLayoutData(data);
        browseButton = new Button(panel, SWT.PUSH);
        browseButton.setText(_loc.get("mappingdialog-sqlfilechoose"));
        data = new GridData();
        data.horizontalAlignment = 64;
        browseButton.setLayoutData(data);
        browseButton.
            addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent se)
                {
                }

                public void widgetSelected(SelectionEvent se)
                {
                    handleSQLFile();
                }
            });

        // set default combo box selection. 
        int index = _action.indexOf(_schemaAction);
        if (index < 0)
            index = 0;
        _action.select(index);
        // Selecting programmatically sends no selection event, so the description is filled in
        // directly here.
        handleAction();

        return composite;
    }

    /**
     * Handle when combo box selection changes.
     */
    private void handleAction()
    {
        // The resource key is built from the combo text; for example, refresh gives
        // mappingdialog-action-refresh-desc.
        _desc.
            setText(_loc.get("mappingdialog-action-" + _action.getText()
            + "-desc"));
    }

    /**
     * Handle when browse button pressed.
     */
    private void handleFile()
    {
        // SAVE mode lets the user name a file that does not exist yet.
        FileDialog dialog =
            new FileDialog(this.getShell(), SWT.SAVE | SWT.SINGLE);
        dialog.setFilterExtensions(new String[]
        {
            ".schema"
        });
        // keep the current text if the user cancelled
        if (dialog.open() == null)
            return;
        // Only the text field changes here; _fileName is taken from it later in buttonPressed.
        _file.
            setText(dialog.getFilterPath() + SEP + dialog.getFileName());
    }

    /**
     * Handle when browse button pressed.
     */
    private void handleSQLFile()
    {
        FileDialog dialog =
            new FileDialog(this.getShell(), SWT.SAVE | SWT.SINGLE);
        dialog.setFilterExtensions(new String[]
        {
            ".sql"
        });
        // keep the current text if the user cancelled
        if (dialog.open() == null)
            return;
        // Works the same as handleFile, but fills the SQL path field instead.
        _sqlFile.
            setText(dialog.getFilterPath() + SEP + dialog.getFileName());
    }
}
