/*
 * Copies a file byte for byte and reports whether it succeeded.
 */
package uni.dcloud.io.uniplugin_meeno;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    //复制文件
    public static boolean copyFile(String from, String to) {
        try (FileInputStream fis = new FileInputStream(from); FileOutputStream fos = new FileOutputStream(to)) {
            byte[] buffer = new byte[1024];
            int len;
            // Writes only the len bytes each read returned; any IO error, including a missing
            // source, is printed and yields false.
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
