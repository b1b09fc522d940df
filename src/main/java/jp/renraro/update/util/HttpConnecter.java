/*
 * Downloads a URL over HTTP to a local file, refusing any status other than 200 and overwriting an
 * existing file.
 */
package jp.renraro.update.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * HTTP通信
 *
 */
public class HttpConnecter {
	/**
	 * URLの内容をファイルに保存
	 */
	public static void getFile(String url, String path)throws IOException{
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		try{
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
				throw new IOException("HTTP " + con.getResponseCode() + " " + url);
			}
			File file = new File(path);
			// 保存先フォルダ作成
			file.getAbsoluteFile().getParentFile().mkdirs();
			InputStream in = con.getInputStream();
			try{
				// The target file is replaced only after a 200 response, so a failed request
				// leaves an older file in place.
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}finally{
				in.close();
			}
		}finally{
			con.disconnect();
		}
	}
}
