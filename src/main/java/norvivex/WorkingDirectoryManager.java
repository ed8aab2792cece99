package norvivex;

import java.io.File;

/**
 * The folder the application keeps its data in: the process working directory.
 */
public class WorkingDirectoryManager {

    private static final WorkingDirectoryManager INSTANCE = new WorkingDirectoryManager();

    private final String path = System.getProperty("user.dir");

    public static WorkingDirectoryManager getInstance() {
        return INSTANCE;
    }

    public String getPath() {
        return path;
    }

    /**
     * Creates the folder below the working directory when missing and returns its path.
     */
    public String createFolderInWorkingDirectoryIfNotExist(String folder) {
        File file = new File(path, folder);
        file.mkdirs();
        return file.getPath();
    }
}
