/*
 * Drives ImportAndExportModule through ExampleHost: saveFile and saveExcel write files and report
 * their paths, and selectFile imports a file that the device's picker returns. Each import starts
 * the picker, answers it with a path through pick, then waits for the callback JSON.
 */
package uni.dcloud.io.uniplugin_meeno;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Export text and the brightness table, import files through the device's picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportAndExportModuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static JSONObject importFile(ExampleHost host, String type, String sensorName, String path) throws Exception {
		host.call("ImportAndExportModule", "selectFile", "{\"type\":\"" + type + "\",\"sensorName\":\"" + sensorName + "\"}");
		host.pick(path);
		return host.nextJson(10000);
	}

	@Test
	public void exportsTextAndImportsGbkText() throws Exception {
		ExampleHost host = new ExampleHost().start();
		host.call("ImportAndExportModule", "saveFile", "{\"fileName\":\"notes.txt\",\"content\":\"line one\"}");
		JSONObject saved = host.nextJson(5000);
		assertEquals(0, saved.getIntValue("resultCode"));
		assertEquals("line one", new String(Files.readAllBytes(new File(saved.getString("filePath")).toPath())));

		File gbk = tmp.newFile("sensor.txt");
		// The GBK bytes must come back as the same Chinese text, with each line ending in a
		// newline, the last one included.
		Files.write(gbk.toPath(), "亮度 10\n亮度 20".getBytes("GBK"));
		JSONObject imported = importFile(host, "txt", "", gbk.getPath());
		assertEquals(0, imported.getIntValue("code"));
		assertEquals("亮度 10\n亮度 20\n", imported.getString("resData"));

		// Result codes seen here: 0 when read, -1 when the content is not in the requested format,
		// 1 when the file is not found or the path is null.
		JSONObject wrong = importFile(host, "xlsx", "Sensor1", gbk.getPath());
		assertEquals(-1, wrong.getIntValue("code"));
		assertEquals("文件格式不正确", wrong.getString("errMsg"));
		JSONObject unreadable = importFile(host, "txt", "", gbk.getPath() + ".gone.txt");
		assertEquals(1, unreadable.getIntValue("code"));
		assertEquals("文件未找到", unreadable.getString("errMsg"));
		assertEquals(1, importFile(host, "txt", "", null).getIntValue("code"));
	}

	@Test
	public void exportsBrightnessTableThatImportsBack() throws Exception {
		ExampleHost host = new ExampleHost().start();
		// Each sensor gets its own sheet, named after it, with its values from cell index 1 of row
		// index 2, as ExcelUtils reads them, so 10,20,30 ends at cell 3.
		host.call("ImportAndExportModule", "saveExcel", "{\"fileName\":\"table.xlsx\",\"sensorArr\":["
				+ "{\"sensorName\":\"Sensor1\",\"data\":\"10,20,30\"},{\"sensorName\":\"Sensor2\",\"data\":\"5,15\"}]}");
		JSONObject saved = host.nextJson(10000);
		assertEquals(0, saved.getIntValue("resultCode"));
		String path = saved.getString("filePath");
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(path))) {
			assertEquals("30", wb.getSheet("Sensor1").getRow(2).getCell(3).getStringCellValue());
			assertEquals("15", wb.getSheet("Sensor2").getRow(2).getCell(2).getStringCellValue());
		}

		// Sensor2 is the second sheet, so reading it goes through the ExcelUtils fallback; Sensor1
		// matches the first sheet directly.
		JSONObject imported = importFile(host, "xlsx", "Sensor2", path);
		assertEquals(0, imported.getIntValue("code"));
		assertEquals("5,15", imported.getString("resData"));
		assertEquals("10,20,30", importFile(host, "xlsx", "Sensor1", path).getString("resData"));
	}
}
