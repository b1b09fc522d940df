/*
 * Exercises the window end to end: a JDK HttpServer on the loopback address serves zipped CSV
 * bodies from an in-memory map, a test clicks a button, waits for the status label, then reads the
 * master tables over JDBC. All tests share one frame, one server and one database, and the failure
 * test relies on rows left by the two success tests it calls first.
 */
package jp.renraro.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * 画面のボタンからマスタ更新を実行するテスト(Xvfb、ローカルのPostgreSQLが必要)
 */
public class MainFrameTest {
	private static final Properties prop = new Properties();
	/**
	 * Request path to response body; a path with no entry gets a 404.
	 */
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final String POST_ROWS = "SELECT POST_CD, ADDRESS, LAST_TIME FROM M_POST ORDER BY POST_CD";
	private static final String INSURER_ROWS = "SELECT INSURER_NAME, INSURER_RECITAL, LAST_TIME FROM M_INSURER ORDER BY INSURER_NAME";
	private static HttpServer server;
	private static MainFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		prop.load(new FileInputStream("update.properties"));
		// 設定ファイルのURLのポートでマスタデータを配信
		int port = new URL(prop.getProperty("post.url")).getPort();
		// Only the port of post.url is served, so insurer files reach the frame only when
		// insurer.url uses the same port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// A length of -1 sends no body with the 404.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		MainFrame.main(new String[0]);
		// Assumes the first frame the JVM knows of is the one main just created.
		frame = (MainFrame) MainFrame.getFrames()[0];
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		frame.dispose();
	}

	// CSVを1件のzipにして配信し(nullなら404)、ボタンを押してtaskEndのメッセージを待つ
	private static String update(JButton button, String urlKey, String csv) throws Exception {
		// Clearing the path first makes a null csv produce a 404 instead of reusing an earlier
		// zip.
		String path = new URL(prop.getProperty(urlKey)).getPath();
		files.remove(path);
		if (csv != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("data.csv"));
			zip.write(csv.getBytes("UTF-8"));
			zip.close();
			files.put(path, bytes.toByteArray());
		}
		// Reset so a message from a previous update cannot end the wait below.
		frame.status.setText(" ");
		button.doClick();
		// Both the success and failure messages begin with "更新", so either ends the loop; it gives
		// up after 300 × 100 ms, about 30 seconds, and returns whatever text is shown.
		for (int i = 0; i < 300 && !frame.status.getText().startsWith("更新"); i++) Thread.sleep(100);
		return frame.status.getText();
	}

	// 保険者マスタの1行(15項目、先頭と末尾は名前と備考)
	private static String insurerLine(String name) {
		List<String> fields = new ArrayList<String>();
		// For "A" this yields A, 2, 3, … 14, "A recital", each quoted and joined by commas.
		for (int i = 1; i <= 15; i++) fields.add(i == 1 ? name : i == 15 ? name + " recital" : String.valueOf(i));
		return "\"" + String.join("\",\"", fields) + "\"\n";
	}

	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Each row becomes "col1|col2|true" when LAST_TIME is set, e.g. "1000001|Tokyo,
		// Chiyoda|true".
		try (Connection con = DriverManager.getConnection(prop.getProperty("db.url"), prop.getProperty("db.user"), prop.getProperty("db.password"));
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + (rs.getTimestamp(3) != null));
		}
		return rows;
	}

	@Test
	void startOpensWindow() {
		for (JComponent c : new JComponent[] { frame.status, frame.progress, frame.postButton, frame.insurerButton }) assertTrue(c.isShowing());
	}

	@Test
	void postUpdateReplacesRows() throws Exception {
		// The address contains a comma inside quotes, so a quoted field must stay one value.
		assertEquals("更新が完了しました", update(frame.postButton, "post.url", "\"1000001\",\"Tokyo, Chiyoda\"\n\"0600000\",\"Sapporo\"\n"));
		assertEquals(List.of("0600000|Sapporo|true", "1000001|Tokyo, Chiyoda|true"), rows(POST_ROWS));
		// The postal path runs inside the click, so the bar already reads 100 when the message
		// appears.
		assertEquals(100, frame.progress.getValue());
	}

	@Test
	void insurerUpdateReplacesRows() throws Exception {
		assertEquals("更新が完了しました", update(frame.insurerButton, "insurer.url", insurerLine("Kenpo B") + insurerLine("Kenpo A")));
		assertEquals(List.of("Kenpo A|Kenpo A recital|true", "Kenpo B|Kenpo B recital|true"), rows(INSURER_ROWS));
	}

	@Test
	void failedUpdateKeepsOldRows() throws Exception {
		// Seeds both tables with known rows to compare against after the failures.
		postUpdateReplacesRows();
		insurerUpdateReplacesRows();
		List<String> post = rows(POST_ROWS);
		List<String> insurer = rows(INSURER_ROWS);
		// 404(runTaskからの例外)
		String message = update(frame.postButton, "post.url", null);
		assertTrue(message.startsWith("更新に失敗しました") && message.contains("404"), message);
		// 項目不足の行(前の行の値で登録されないこと、taskEndへの例外)
		message = update(frame.insurerButton, "insurer.url", insurerLine("Kenpo C") + "\"Kenpo D\",\"2\"\n");
		// The second line has 2 of 15 fields, so the update fails and neither table may change,
		// which also shows no partial insert is kept.
		assertTrue(message.startsWith("更新に失敗しました"), message);
		assertEquals(post, rows(POST_ROWS));
		assertEquals(insurer, rows(INSURER_ROWS));
	}
}
