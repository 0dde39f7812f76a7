// Stands for IAIK's Util (readFile).
package iaik.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Util
{
    public static byte[] readFile(String file) throws IOException
    {
        return Files.readAllBytes(new File(file).toPath());
    }
}
