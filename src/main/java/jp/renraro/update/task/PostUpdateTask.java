/*
 * Rebuilds the M_POST postal-code table on a background thread: it downloads a zip from the
 * configured URL, extracts it to a CSV, then in one transaction deletes every row and inserts one
 * row per CSV line. The worker thread writes status text and a progress value into volatile
 * fields. runTask starts the thread, polls those fields every 500 ms into MainFrame's progress bar
 * and status label until isRun turns false, and then rethrows any exception the thread stored.
 * putTask must be called before runTask so the URL is set.
 */
package jp.renraro.update.task;

import java.awt.Graphics;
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

/**
 * 郵便番号マスタの更新Task
 *
 */
public class PostUpdateTask extends Thread{
	/**
	 * データ取得先URL
	 */
	private String data_url = "";
	/**
	 * Task処理判別
	 */
	private volatile boolean isRun = true;
	/**
	 * 進捗
	 */
	private volatile int progressCount = 0;
	/**
	 * 状態
	 */
	private volatile String status = " ";
	/**
	 * 例外
	 */
	private Exception runException = null;

	/**
	 * Task情報set
	 */
	public void putTask(String data_url){
		// Until this is called the URL is the empty string.
		this.data_url = data_url;
	}
	/**
	 * Task処理実行
	 */
	public void run() {
		// 処理中Flag設定
		isRun = true;
		try{
			//DB接続
			DBConnect db = new DBConnect();
			BufferedReader reader = null;
			try{
				//郵便番号マスタのデータダウンロード
				setStatus("郵便番号マスタデータをダウンロード中...", 5);
				HttpConnecter.getFile(data_url,"temp/m_post.zip");
				setStatus("郵便番号マスタデータのダウンロード完了", 5);
				//ダウンロードしたZipファイルの解凍
				setStatus("郵便番号マスタデータの解凍中...", 10);

				unzip("temp/m_post.zip", "temp/m_post.csv");
				setStatus("郵便番号マスタデータの解凍完了", 10);
				//トランザクション開始
				db.begin();
				//既存の値を削除
				setStatus("郵便番号マスタの再構築準備中...(1/3)", 11);
				db.exec("DELETE FROM M_POST");
				setStatus("郵便番号マスタの再構築準備中...(2/3)", 13);

				db.setPrepareQuery("INSERT INTO M_POST(POST_CD,ADDRESS,LAST_TIME) VALUES(?,?,CURRENT_TIMESTAMP)");

				reader = new BufferedReader(new FileReader("temp/m_post.csv"));
				String data;
				int totalCount = 0;
				int count = 0;
				setStatus("郵便番号マスタの再構築実行中...(3/3)", 15);

				// This first pass only counts lines so progress can be shown as count/total; the
				// file is then reopened to read again from the start.
				while((data = reader.readLine()) != null){
					totalCount ++;
				}
				reader.close();
				reader = new BufferedReader(new FileReader("temp/m_post.csv"));
				//読み込み
				while ((data = reader.readLine()) != null) {
					//(",")単位で分割
					ArrayList<String> ary = new ArrayList<String>();
					// Splitting on the quote-comma-quote sequence keeps commas inside a field, so
					// "100-0001","Tokyo" becomes [ "100-0001 , Tokyo" ] and the first and last
					// characters are then trimmed.
					String[] tempData = data.split("\",\"");
					for(int i = 0;i < tempData.length;i++){
						if(i == 0 && tempData[0] != null && tempData.length > 0){
							//先頭の(")を削除
							tempData[0] = tempData[0].substring(1);
						}
						if(i == tempData.length - 1 && tempData[i] != null && tempData.length > 0){
							//最後の(")を削除
							tempData[i] = tempData[i].substring(0,tempData[i].length() - 1);
						}
						ary.add(tempData[i]);
					}
					//マスタ値セット
					db.execPrepareQuery(ary);
					count ++;
					// Rows map onto the range 15 to 100, so row 50 of 200 gives 0.25*85+15 =
					// 36.25, shown as 36.
					setStatus("郵便番号マスタの再構築実行中...("+count+"/"+totalCount+")", (int)(count / (double)totalCount * 85d + 15d));
				}
				reader.close();
				db.commit();
				db = null;
				setStatus("終了処理を実行中...", 100);
				//ダウンロードしたzipファイルと展開したcsvファイルを削除
				File file = new File("temp/m_post.zip");
				if(file.exists()){
					file.delete();
				}
				file = new File("temp/m_post.csv");
				if(file.exists()){
					file.delete();
				}
			}catch(Exception e){
				//CSVファイルを閉じる
				if(reader != null){
					reader.close();
				}
				//ロールバック処理
				db.rollback();
				throw e;
			}finally{
				db= null;
			}
		}catch(Exception ex){
			// Stored so that runTask, on the calling thread, can rethrow it once polling ends.
			runException = ex;
		}finally{
			// Cleared in finally so runTask's loop ends whether run succeeded or failed.
			isRun = false;
		}
	}
	/**
	 * 処理状態設定
	 */
	private void setStatus(String title,int value){
		status = title;
		progressCount = value;
	}
	/**
	 * 処理開始
	 */
	public boolean runTask(MainFrame main)throws Exception{
		setStatus("郵便番号マスタ更新の準備中...", 2);
		super.start();
		Graphics g2 = null;
		// Blocks the caller while repainting the frame by hand on each pass.
		while(isRun){
			g2 = main.getGraphics();
			main.paintComponents(g2);
			g2.dispose();
			main.progress.setValue(progressCount);
			main.status.setText(status);
			Thread.sleep(500);
		}
		// 終了時の進捗と状態を反映
		main.progress.setValue(progressCount);
		main.status.setText(status);
		if(runException!=null){
			throw runException;
		}
		return true;
	}
	/**
	 * 解凍
	 */
	private void unzip(String zipFile, String unzipFile)throws Exception{
		ZipInputStream zis = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;

		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			// Every entry is written to the same unzipFile, and each new FileOutputStream
			// truncates it, so only the last entry's content remains.
			while(zis.getNextEntry() != null) {
				int count;
				bis = new BufferedInputStream(zis);
				fos = new FileOutputStream(unzipFile);
				byte data[] = new byte[1024];
				while ((count = bis.read(data, 0, 1024)) != -1) {
					fos.write(data, 0, count);
				}
				zis.closeEntry();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// 解凍の失敗はrunに返し、ロールバックと画面への通知に任せる
			throw ex;
		}finally{
			try{
				if(zis!=null){
					zis.close();
				}
				if(fos!=null){
					fos.close();
				}
			}catch(Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}
}
