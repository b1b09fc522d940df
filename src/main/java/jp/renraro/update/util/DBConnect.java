/*
 * Holds one JDBC connection opened from the db.url, db.user and db.password keys of
 * update.properties. The intended order is begin, setPrepareQuery, one execPrepareQuery per row
 * (exec for plain statements), then commit or rollback; both of those close the connection, so an
 * instance serves a single transaction.
 */
package jp.renraro.update.util;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * DB接続
 *
 */
public class DBConnect {
	/**
	 * 接続
	 */
	private Connection con = null;
	/**
	 * 登録用クエリ
	 */
	private PreparedStatement pstmt = null;

	/**
	 * 設定ファイルの接続先に接続
	 */
	public DBConnect()throws Exception{
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream("update.properties");
		try{
			prop.load(in);
		}finally{
			in.close();
		}
		con = DriverManager.getConnection(prop.getProperty("db.url"), prop.getProperty("db.user"), prop.getProperty("db.password"));
	}
	/**
	 * トランザクション開始
	 */
	public void begin()throws SQLException{
		con.setAutoCommit(false);
	}
	/**
	 * クエリ実行
	 */
	public void exec(String sql)throws SQLException{
		Statement stmt = con.createStatement();
		try{
			stmt.executeUpdate(sql);
		}finally{
			stmt.close();
		}
	}
	/**
	 * 登録用クエリ設定
	 */
	public void setPrepareQuery(String sql)throws SQLException{
		// Replaces any earlier prepared statement without closing it; execPrepareQuery needs this
		// call first.
		pstmt = con.prepareStatement(sql);
	}
	/**
	 * 登録用クエリ実行(値は順に文字列で設定)
	 */
	public void execPrepareQuery(ArrayList<String> ary)throws SQLException{
		// 前の行の値を残さない
		pstmt.clearParameters();
		// Values bind by position, so ["a","b"] fills parameters 1 and 2; a shorter list leaves
		// later placeholders unset and the execution fails.
		for(int i = 0;i < ary.size();i++){
			pstmt.setString(i + 1, ary.get(i));
		}
		pstmt.executeUpdate();
	}
	/**
	 * コミットして切断
	 */
	public void commit()throws SQLException{
		con.commit();
		// The connection is closed here, so the object cannot be reused afterwards.
		con.close();
	}
	/**
	 * ロールバックして切断
	 */
	public void rollback()throws SQLException{
		// トランザクション開始前ならロールバック不要
		if(!con.getAutoCommit()){
			con.rollback();
		}
		// Closed in both branches, so a connection opened without begin is still released.
		con.close();
	}
}
