/*
 * Downloads a zipped insurer master CSV from the URL given to putTask and unzips it into temp/. It
 * then rebuilds the M_INSURER table in one DBConnect transaction: it deletes the old rows and
 * inserts one row per CSV line. putTask must come before run, which reads the stored URL and frame
 * without null checks. Progress goes to the frame through setStatus, and run ends by passing the
 * caught exception, or null, to frame.taskEnd.
 */
package jp.renraro.update.task;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import jp.renraro.update.MainFrame;
import jp.renraro.update.util.DBConnect;
import jp.renraro.update.util.HttpConnecter;

public class InsurerUpdateTask implements Runnable {

	// マスタデータの取得先URL
	private String data_url = "";

	// メインフレーム保持用変数
	private MainFrame frame = null;

	public void putTask(MainFrame f, String url) {
		// 各種値を保持
		data_url = url;
		frame = f;
	}

	// タスクメイン
	public void run() {
		Exception ex = null;

		try {
			DBConnect db = new DBConnect();
			BufferedReader br = null;

			try{
				
				// マスタデータダウンロード
				setStatus("保険者番号マスタデータをダウンロード中...", 5);
				HttpConnecter.getFile(data_url, "temp/m_insurer.zip");
				setStatus("保険者マスタデータのダウンロード完了", 5);

				setStatus("保険者マスタデータの解凍中...", 10);
				unzip("temp/m_insurer.zip", "temp/m_insurer.csv");
				setStatus("保険者マスタデータの解凍完了", 10);

				db.begin();
				setStatus("保険者マスタの再構築準備中...(1/3)", 11);
				// Every existing row goes before any insert, and any failure before commit reaches
				// the inner catch, which calls db.rollback().
				db.exec("DELETE FROM M_INSURER");

				setStatus("保険者マスタの再構築準備中...(2/3)", 13);
				// The 15 placeholders take a line's fields in order, while LAST_TIME comes from
				// the database clock.
				db.setPrepareQuery("INSERT INTO M_INSURER(" +
									"INSURER_NAME," +	//I1 保険者名
									"INSURER_NAME_KANA," +	//I2 保険者名カナ
									"INSURER_LOW_NO," +	//I3 都道府県内番号
									"INSURER_PREFECTURAL_CODE," +	//I4 都道府県コード
									"INSURER_NO," +	//I5 保険者番号
									"INSURER_CODE," +	//I6 保険者コード
									"INSURER_RATE_MEMBER," +	//I7 保険料率(本人)
									"INSURER_RATE_FAMILY," +	//I8 保険料率(家族)
									"INSURER_POST," +	//I9 郵便番号
									"INSURER_ADDRESS1," +	//I10 住所1
									"INSURER_ADDRESS2," +	//I11 住所2
									"INSURER_TEL," +	//I12 電話番号
									"INSURER_TRANSFER_DAY," +	//I13 振込日
									"INSURER_TRANSFER_FLAG," +	//I14 振込有無
									"INSURER_RECITAL," +	//I15
									"LAST_TIME" +
									") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)");
				br = new BufferedReader(new FileReader("temp/m_insurer.csv"));
				String tempStr = null;
				int totalCount = 0;
				int lineCount = 0;

				setStatus("保険者マスタの再構築実行中...(3/3)", 15);

				// 全ライン数を検査する
				while((tempStr = br.readLine()) != null) totalCount++;
				// This first pass only counts lines, so the progress can show
				// lineCount/totalCount.
				br.close();

				// 再度、ライン数分ループ
				br = new BufferedReader(new FileReader("temp/m_insurer.csv"));
				while((tempStr = br.readLine()) != null) {
					ArrayList<String> ary = new ArrayList<String>();
					// Splitting on the quote-comma-quote sequence leaves a stray quote at each
					// end, which the loop strips: "A","B","C" becomes "A, B, C" and then A, B, C.
					// An empty line gives one empty element, so substring(1) throws and the whole
					// load rolls back.
					String[] tempData = tempStr.split("\",\"");

					for(int i = 0; i < tempData.length; i++) {
						// 「"」で囲われたCSVデータの調整処理
						if(i == 0 && tempData[0] != null && tempData.length > 0)
							tempData[0] = tempData[0].substring(1);
						if(i == (tempData.length - 1)  && tempData[i] != null && tempData.length > 0)
							tempData[i] = tempData[i].substring(0, (tempData[i].length() - 1));

						ary.add(tempData[i]);
					}

					db.execPrepareQuery(ary);
					lineCount++;

					// The bar runs from 15 to 100, for example 50 of 200 lines gives 50/200*85+15
					// = 36.25, shown as 36.
					setStatus("保険者マスタの再構築実行中...(" + lineCount + "/" + totalCount + ")", (int)((double)lineCount / totalCount * 85.0 + 15.0));
				}
				br.close();
				db.commit();
				db = null;

				setStatus("終了処理を実行中...", 100);
				// The temp files are deleted only after a commit; a failure leaves them in temp/.
				File file = new File("temp/m_insurer.zip");
				if(file.exists()) {
					file.delete();
				}

				file = new File("temp/m_insurer.csv");
				if(file.exists()) {
					file.delete();
				}

			}catch(Exception e){
				// CSVファイルを閉じる
				if(br != null) br.close();
				db.rollback();
				// Rethrown so the outer catch records it as ex for taskEnd.
				throw e;
				
			}finally{
				db = null;
			}
		}catch(Exception e){
			// 例外発生を記録
			ex = e;
		}

		// GUIタスク完了通知
		frame.taskEnd(ex);
	}

	// GUIの現在の状態を更新時に
	// 渡されたデータを表示するメソッド
	// String : ステータスエリア
	// int : プログレスバー
	private void setStatus(String title, int value) {
		frame.status.setText(title);
		frame.progress.setValue(value);
	}

	private void unzip(String filename_zip, String filename_unzip) throws Exception{
		ZipInputStream zis = null;
		FileOutputStream fos = null;

		try{
			zis = new ZipInputStream(new FileInputStream(filename_zip));
			// Every entry is written to the same output path, and each new FileOutputStream
			// truncates it, so with several entries only the last one's bytes remain.
			while(zis.getNextEntry() != null){
				BufferedInputStream bis = new BufferedInputStream(zis);
				fos = new FileOutputStream(filename_unzip);

				// 読み取りに使用
				int count;
				byte data[] = new byte[1024];

				// 書き込み
				// ここは、ZIPの性質上サイズ不明でループする
				while((count = bis.read(data, 0, 1024)) != -1){
					fos.write(data, 0, count);
				}

				// ZIP内のエントリ解放
				zis.closeEntry();
			}
		}catch(Exception e){
			// エラー内容を出力して呼び出し元へ返す
			e.printStackTrace();
			throw e;
		}finally{
			// 読み取りに使用したストリームのクローズ処理
			try{
				if(zis != null) zis.close();
				if(fos != null){
					fos.close();
				}
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
	}
}
