/*
 * Reads one sensor's brightness values from an .xlsx workbook and returns them joined by commas.
 */
package uni.dcloud.io.uniplugin_meeno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {

    //读取亮度表中该传感器的亮度值，与导出时相同：第2行，从第1列起，以逗号分隔
    public static String readExcel(File file, String sensorName) throws FileNotFoundException {
        // A missing file throws FileNotFoundException here; later IO errors are printed, and the
        // method returns whatever was joined so far, usually an empty string.
        FileInputStream is = new FileInputStream(file);
        StringBuilder sb = new StringBuilder();
        try (XSSFWorkbook wb = new XSSFWorkbook(is)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // The second sheet is used without checking its name whenever the first does not
            // match.
            if (!sheet.getSheetName().equals(sensorName)) {
                sheet = wb.getSheetAt(1);
            }
            Row row = sheet.getRow(2);
            DataFormatter formatter = new DataFormatter();
            // POI counts rows and cells from zero; a missing row yields an empty string.
            for (int j = 1; row != null && j < row.getLastCellNum(); j++) {
                Cell cell = row.getCell(j);
                String value = cell == null ? "" : formatter.formatCellValue(cell);
                // The first blank or absent cell ends the list: cells 1 to 3 holding 10, 20, 30
                // give "10,20,30".
                if (value.isEmpty()) {
                    break;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(value);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
