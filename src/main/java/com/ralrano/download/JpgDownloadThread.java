/*
 * Worker thread that copies bytes from a given input stream into one region of a local file,
 * starting at startPosition and stopping once the write position reaches endPosition or the stream
 * ends. Another thread polls isFinished and getDownloadSize to follow progress, and both are plain
 * fields set inside run.
 */
package com.ralrano.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 指定每个线程池具体工作
 */
public class JpgDownloadThread extends Thread {

	/**
	 * 缓存输入
	 */
	private InputStream inputStream;
	/**
	 * 要下载的文件
	 */
	private File file;
	/**
	 * 开始写文件的位置
	 */
	private int startPosition;
	/**
	 * 当前写到文件的位置
	 */
	private int curPosition;
	/**
	 * 停止写文件的位置
	 */
	private int endPosition;
	/**
	 * 缓存大小
	 */
	private static final int BUFFER_SIZE = 1024;
	/**
	 * 下载结束标识
	 */
	private boolean finished = false;
	/**
	 * 下载长度
	 */
	private int downloadSize = 0;

	/**
	 * 结束
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * get downloadSize
	 * 
	 * @return
	 */
	public int getDownloadSize() {
		return this.downloadSize;
	}

	public JpgDownloadThread(InputStream inStream, File file, int startPosition, int endPosition) {
		this.inputStream = inStream;
		this.file = file;
		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			RandomAccessFile fos = new RandomAccessFile(file, "rw");
			fos.seek(startPosition);
			// The loop stops at endPosition or at end of stream. A short stream still ends with
			// finished set to true and downloadSize below the region length.
			while (curPosition < endPosition) {
				int len = inputStream.read(buffer, 0, BUFFER_SIZE);
				if (len == -1) {
					break;
				}
				fos.write(buffer, 0, len);
				curPosition = curPosition + len;

				// When the last read passes endPosition, only the bytes up to and including
				// endPosition are counted, but the whole chunk is still written to the file. For
				// example, with start 0, end 999 and one 1024-byte read, curPosition becomes 1024,
				// so 1024 - 25 + 1 = 1000 is counted.
				if (curPosition > endPosition) {
					downloadSize += len - (curPosition - endPosition) + 1;
				} else {
					downloadSize += len;
				}
			}
			finished = true;
			inputStream.close();
			fos.close();
		} catch (IOException e) {
			// A failed read or write also sets finished, so a caller polling isFinished stops
			// waiting.
			finished = true;
			Log.d(getName() + " Error:", e.getMessage());
		}
	}
}
