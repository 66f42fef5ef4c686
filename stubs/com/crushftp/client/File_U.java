// Stand-in for CrushFTP's com.crushftp.client.File_U: a java.io.File on a path.
package com.crushftp.client;

import java.io.File;

public class File_U extends File {
	public File_U(String path) {
		super(path);
	}
}
