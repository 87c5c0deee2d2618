/*
 * Downloads the body of a URL as text. It opens a connection with a 60-second connect timeout and
 * an empty User-Agent header, then reads the response line by line into one string, ending each
 * line with "\n". The bytes are decoded with the platform default charset.
 */
package pt.jalsavo.jitt.agenda.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HtmlParser {

	public HtmlParser() throws IOException {

	}

	private URLConnection makeConnection(URL aURL) throws IOException {
		URLConnection c = aURL.openConnection();
		// Only the connect phase has a timeout, so reading a stalled response can block.
		c.setConnectTimeout(60 * 1000);
		c.setRequestProperty("User-Agent", "");
		return c;
	}

	public String getHtmlToString(String aURL) throws IOException {
		return getHtmlToString(new URL(aURL), false);
	}

	private String getHtmlToString(URL anURL, boolean isItemPage)
			throws IOException {
		URLConnection c = makeConnection(anURL);
		BufferedReader br = new BufferedReader(new InputStreamReader(c
				.getInputStream()), 4096);
		String tmp = convertBufferedReaderToString(br);
		br.close();
		return tmp;
	}

	private String convertBufferedReaderToString(BufferedReader brPesq)
			throws IOException {
		return convertBufferedReaderToString(brPesq, -1);
	}

	private String convertBufferedReaderToString(BufferedReader brPesq,
			int nLines) throws IOException {
		StringBuilder strPesq = new StringBuilder("");
		String strLida;
		// A non-negative nLines reads up to nLines + 1 lines, because the check follows the
		// increment. With nLines = 2, the count goes 1, 2, 3 and stops after the third line.
		if (nLines >= 0) {
			int iterator = 0;
			do {
				strLida = brPesq.readLine();
				if (strLida != null) {
					iterator++;
					strPesq.append(strLida + "\n");
				}
			} while (strLida != null && iterator <= nLines);
		} else {
			// A negative nLines reads to the end of the stream.
			do {
				strLida = brPesq.readLine();
				if (strLida != null)
					strPesq.append(strLida + "\n");
			} while (strLida != null);
		}
		return strPesq.toString();
	}

}
