package norvivex.httpproxy;

public class HttpProxyArguments {

    private int port;
    private String tileFolder;

    public void setPort(int port) {
        this.port = port;
    }

    public void setTileFolder(String tileFolder) {
        this.tileFolder = tileFolder;
    }

    public String toArgumentString() {
        // Port 8080 and folder /w/tiles give --port=8080 --tileDir="/w/tiles"; unset fields give
        // port 0 and folder null.
        return String.format("--port=%d --tileDir=\"%s\"", port, tileFolder);
    }
}
