/*
 * Mounts metadata files picked by the user into the repository. doAction accepts either a single
 * file or a directory. For a directory it asks a yes/no question and, on yes, collects ".jdo"
 * files recursively. It then passes every collected file to importFromFiles in one call. A
 * cancelled picker, a "no" answer or a directory with no matches leaves the list empty, and the
 * action returns without importing.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.ui.FilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

import serp.util.Localizer;

public class MountFileAction
    extends AbstractRootAction
    implements RootAction{

    private static final Localizer _loc = Localizer.forPackage(MountFileAction.class);

    public static final String NAME = _loc.get("mountfile-label");

    private static final Icon ICON = getIcon(MountFileAction.class);

    public MountFileAction(WorkbenchController workbench){
        super(NAME, ICON, workbench);
        // Non-blocking, unlike the default, so the workbench is not held during the action.
        setBlocking(false);
    }

    public boolean isActionEnabled() {
        return true;
    }

    public void doAction(IdeMappingRepository repos) {
        File f = FilePicker.loadFile("", _loc.get("mountfile-filter-desc"),
            ".jdo", true);

        if (f == null)
            return;

        List/*File*/ importFiles = new ArrayList();

        if (f.isDirectory()) {
            if (getWorkbench().askYesNo(_loc.get("import-directory",
                f.getName()), _loc.get("import-directory-title"), _loc.get(
                "import-directory-yes"), _loc.get("import-directory-no")))
				findJdoFiles(importFiles, f, 10);
        }
        else if (f.isFile() && f.exists())
            importFiles.add(f);

        if (importFiles.size() == 0)
            return;

        repos.importFromFiles((File[]) importFiles.toArray(new File[0]));
    }

    /**
     * Recursive walk that lowers depth by one per level and stops once it goes negative, so depth
     * 0 is still scanned. Subdirectories are descended into, and only plain entries whose names
     * end in ".jdo" are added. The suffix match is case-sensitive, so "A.JDO" is skipped.
     */
    private void findJdoFiles(List/*File*/ fileList, File dir, int depth) {
        if (depth < 0)
            return;
        if (!dir.isDirectory())
            return;

        File[] files = dir.listFiles();
        // unreadable directory
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++){
            if (files[i].isDirectory())
                findJdoFiles(fileList, files[i], depth - 1);
            else if (files[i].getName().endsWith(".jdo"))
                fileList.add(files[i]);
        }
    }
}
