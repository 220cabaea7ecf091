package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.util.URLLauncher;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Opens the local documentation of the installation holding this class's jar, falling back to the
 * online documentation.
 */
public class OpenDocumentationAction
    extends AbstractWorkbenchAction{

    /**
     * Messages are looked up in the package of RemoveVisualizeAction, which shares this package.
     */
    private static final Localizer _loc = Localizer.forPackage(RemoveVisualizeAction.class);

    public static final String NAME = _loc.get("browse-doc-label");

    private static final Icon ICON = getIcon(OpenDocumentationAction.class);

    public OpenDocumentationAction(WorkbenchController workbench){
        super(NAME, ICON, workbench);
    }

    public boolean isActionEnabled() {
        return true;
    }

    public void safeActionPerformed() throws Exception {
        // if everything fails, at least display the online documentation
        String docURL = "http://docs.vendor.example";

        // url to this class file
        URL resource = OpenDocumentationAction.class.getResource(Strings.getClassName(OpenDocumentationAction.class) +
            ".class");
        // no resource? return the website
        if (resource == null){
            URLLauncher.launch(new URL(docURL));
            return;
        }

        String ownerJar = resource.getFile();
        File doc = null;
        // no file part? return the website
        if (ownerJar == null){
            URLLauncher.launch(new URL(docURL));
            return;
        }

        // Only jar-packaged classes can locate an installation; classes loaded from directories
        // fall back online.
        int index = ownerJar.indexOf(".jar");
        // not in a jar? return the website
        if (index == -1){
            URLLauncher.launch(new URL(docURL));
            return;
        }

        // strip off the part that is inside the jar, keeping the ".jar"
        ownerJar = ownerJar.substring(0, index + ".jar".length());
        // drop the scheme of the nested jar URL, e.g. "file:"
        if (ownerJar.startsWith("file:"))
            ownerJar = ownerJar.substring("file:".length());
        // The path comes from the URL unchanged, so escaped characters such as "%20" stay escaped
        // and the file check may fail, causing the online fallback.
        File jarFile = new File(ownerJar);
        // not a file? return the website
        if (!jarFile.isFile()){
            URLLauncher.launch(new URL(docURL));
            return;
        }

        // 1) get the lib/jars directory
        // 2) get the installation directory root using 1
        // 3) get the docs directory from the root
        // 4) get the index.html file from the docs directory
        doc = new File (new File(jarFile.getParentFile().getParentFile(),
            "docs"), "index.html");

        // docs dir doesn't exist? return the website
        if (doc == null || !doc.isFile()){
            URLLauncher.launch(new URL(docURL));
            return;
        }

        // open the local docs
        URLLauncher.launch(doc.getAbsoluteFile().toURL());
    }
}
