/*
 * Runs the master update window: it loads update.properties from the working directory, lays out a
 * status label, a 0–100 progress bar and two buttons, and turns each button press into a postal or
 * insurer update task. The postal task runs inside the click handler and its outcome goes to
 * taskEnd, which writes a success or failure message to the status label; the insurer task gets
 * this frame and its URL and runs on a new thread.
 */
package jp.renraro.update;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import jp.renraro.update.task.InsurerUpdateTask;
import jp.renraro.update.task.PostUpdateTask;

/**
 * マスタ更新画面
 *
 */
public class MainFrame extends JFrame implements ActionListener{
	/**
	 * 状態表示
	 */
	public JLabel status = new JLabel(" ");
	/**
	 * 進捗表示
	 */
	public JProgressBar progress = new JProgressBar(0, 100);
	/**
	 * 郵便番号マスタ更新ボタン
	 */
	JButton postButton = new JButton("郵便番号マスタ更新");
	/**
	 * 保険者マスタ更新ボタン
	 */
	JButton insurerButton = new JButton("保険者マスタ更新");
	/**
	 * 設定
	 */
	private Properties prop = new Properties();

	/**
	 * 画面作成
	 */
	public MainFrame()throws Exception{
		super("マスタ更新");
		FileInputStream in = new FileInputStream("update.properties");
		try{
			// If the file is missing or unreadable the constructor throws, so no window is built.
			prop.load(in);
		}finally{
			in.close();
		}
		JPanel buttons = new JPanel(new GridLayout(1, 2));
		buttons.add(postButton);
		buttons.add(insurerButton);
		postButton.addActionListener(this);
		insurerButton.addActionListener(this);
		// Three stacked rows, top to bottom: status text, progress bar, the two buttons.
		JPanel panel = new JPanel(new GridLayout(3, 1));
		panel.add(status);
		panel.add(progress);
		panel.add(buttons);
		getContentPane().add(panel, BorderLayout.CENTER);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(450, 150);
	}
	/**
	 * ボタン押下
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == postButton){
			//郵便番号マスタ更新(終了まで待つ)
			Exception ex = null;
			try{
				PostUpdateTask task = new PostUpdateTask();
				// A missing post.url key passes null to the task.
				task.putTask(prop.getProperty("post.url"));
				task.runTask(this);
			}catch(Exception e2){
				// Any exception, from putTask as well as runTask, is kept so taskEnd reports it; a
				// null ex means success.
				ex = e2;
			}
			taskEnd(ex);
		}else if(e.getSource() == insurerButton){
			//保険者マスタ更新(別スレッドで実行、終了時にtaskEndが呼ばれる)
			InsurerUpdateTask task = new InsurerUpdateTask();
			task.putTask(this, prop.getProperty("insurer.url"));
			// The click handler returns at once; the task holds this frame for reporting back.
			new Thread(task).start();
		}
	}
	/**
	 * タスク終了通知
	 */
	public void taskEnd(Exception ex){
		if(ex == null){
			status.setText("更新が完了しました");
		}else{
			// For example, an exception whose message is "HTTP 404 x" shows as "更新に失敗しました: HTTP
			// 404 x"; a null message appears as "null".
			status.setText("更新に失敗しました: " + ex.getMessage());
		}
	}
	/**
	 * 起動
	 */
	public static void main(String[] args)throws Exception{
		new MainFrame().setVisible(true);
	}
}
