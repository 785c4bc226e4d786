// Stand-in for the game client "Exiled RSPS.jar": leaves one line in client.log in its working folder and ends.
import java.io.File;
import java.io.FileWriter;

public class ExiledClient {

    public static void main(String[] args) throws Exception {
        File dir = new File("").getAbsoluteFile();
        try (FileWriter log = new FileWriter(new File(dir, "client.log"), true)) {
            log.write("Exiled RSPS client started in " + dir + "\n");
        }
    }
}
