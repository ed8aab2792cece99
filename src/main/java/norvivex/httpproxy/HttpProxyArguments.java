package norvivex.httpproxy;

import java.util.Arrays;

public class HttpProxyArguments {

    private int port;
    private String tileFolder;

    public void setPort(int port) {
        this.port = port;
    }

    public void setTileFolder(String tileFolder) {
        this.tileFolder = tileFolder;
    }

    /**
     * The program and its leading arguments followed by these, one argument each, so a folder
     * with a space stays whole: port 8080 and folder /w/tiles give --port=8080 --tileDir=/w/tiles;
     * unset fields give port 0 and folder null.
     */
    public String[] toCommand(String... program) {
        String[] command = Arrays.copyOf(program, program.length + 2);
        command[program.length] = String.format("--port=%d", port);
        command[program.length + 1] = String.format("--tileDir=%s", tileFolder);
        return command;
    }
}
