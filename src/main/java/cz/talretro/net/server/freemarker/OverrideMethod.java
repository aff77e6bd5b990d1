/*
 * Finds override files for templates in a developer directory laid out by instance and company.
 * exec builds two directories from the root, the instance id, then either the company id or
 * "!all", plus the requested subdirectory. findPlugins adds every file matching the wildcard mask
 * to one list, company files before shared ones. Templates can ask each resulting OverridenFile
 * for a class name, its paths and the file's text.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.util.WSStreamUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class OverrideMethod implements TemplateMethodModel {

    /**
     * When null or empty, exec returns an empty list before checking its arguments, so no
     * overrides are found.
     */
    private final String developerDirectory;
    private final String instanceId;
    private final String companyId;

    public OverrideMethod(String developerDirectory, String instanceId, String companyId) {
        this.developerDirectory = developerDirectory;
        this.instanceId = instanceId;
        this.companyId = companyId;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        if (this.developerDirectory == null || this.developerDirectory.isEmpty()) {
            return new ArrayList<OverridenFile>();
        }

        if (arguments.size() < 2) {
            throw new TemplateModelException("OverrideMethod requires two arguments");
        }

        String subdir = arguments.get(0).toString();
        String mask = arguments.get(1).toString();

        // A file present in both directories appears twice, once from each, with the company copy
        // first.
        List<OverridenFile> overridenFiles = new ArrayList<OverrideMethod.OverridenFile>();

        // company
        String dir = this.developerDirectory + File.separator + this.instanceId + File.separator + this.companyId + File.separator + subdir;
        findPlugins(dir, mask, overridenFiles);

        // all
        dir = this.developerDirectory + File.separator + this.instanceId + File.separator + "!all" + File.separator + subdir;
        findPlugins(dir, mask, overridenFiles);

        return overridenFiles;
    }

    private void findPlugins(String dirPath, final String mask, List<OverridenFile> overridenFiles) {
        File dir = new File(dirPath);
        // A missing directory adds nothing. Within one directory the matches come in whatever
        // order File.listFiles returns, which is not sorted.
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    // FilenameUtils.wildcardMatch accepts ? and *, so a mask of "*.js" takes
                    // "Foo.js" but not "Foo.css".
                    return FilenameUtils.wildcardMatch(name, mask);
                }
            });

            for(File file : files) {
                // The class name is the file name without its extension, so "Foo.js" gives "Foo".
                String pluginClassName = FilenameUtils.removeExtension(file.getName());
                overridenFiles.add(new OverridenFile(pluginClassName, file.getAbsolutePath(), file.getName(), file));
            }
        }
    }

    public static final class OverridenFile {

        private final String className;
        private final File content;
        private final String fileName;
        private final String fileNameWithoutPath;

        public OverridenFile(String className, String fileName, String fileNameWithoutPath, File content) {
            this.className = className;
            this.fileName = fileName;
            this.fileNameWithoutPath = fileNameWithoutPath;
            this.content = content;
        }

        public String getClassName() {
            return this.className;
        }

        /**
         * Reads the file again on each call and decodes it as UTF-8.
         */
        public String getContent() throws IOException {
            byte[] bytes = WSStreamUtil.readWholeStream(new FileInputStream(this.content));
            return new String(bytes, "utf-8");
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getFileNameWithoutPath() {
            return this.fileNameWithoutPath;
        }
    }
}
