package com.cyrario.iris.admin.server;

import com.cyrario.iris.admin.interfaces.ILoadTemplate;
import com.cyrario.iris.server.ApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * <p>Class loading template file as string according to template name given by
 * the page.</p>
 * 
 */
public class LoadTemplate implements ILoadTemplate {
	
	/**
	 * The size of character buffer to read resources.
	 */
	private static final int CHAR_BUFFER_SIZE = 1024;

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.ILoadTemplate#loadTemplate(java.lang.String)
	 */
	public String loadTemplate(String templateName) {
		String homeDirectory = ApplicationContext.getApplicationDirectory();
				
		File templatesDirectory = new File(homeDirectory, "templates");
		// templateName is appended as given and may contain ".." or separators; the canonical-path
		// check below confines the result.
		File templateFile = new File(homeDirectory,
								"templates/" + templateName);
		
		try {
			// A path that cannot be resolved is treated like a missing template and gives null.
			if (!isInsideDirectory(templatesDirectory, templateFile)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		
		// Directories and missing files give null.
		if (!templateFile.isFile()) {
			return null;
		}
		
		try {
			StringBuffer buffer = new StringBuffer();
			char[] chars = new char[CHAR_BUFFER_SIZE];
					
			// No charset is given, so the platform default encoding decodes the file.
			Reader reader = new InputStreamReader(
									new FileInputStream(templateFile));
					
			try {
				// Iterate reading out characters from the buffer.
				
				for (int readCount = reader.read(chars);
						readCount > 0; 
						readCount = reader.read(chars)) {
					// read returns -1 at end of stream, which ends the loop.
					buffer.append(chars, 0, readCount);
				}
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					// Content is already read, a failed close is ignored.
				}
			}
			
			return buffer.toString();
		} catch (IOException e) {
			return null;
		}    			
	}
	
	/**
	 * Checks whether the file is located within the specified directory.
	 * 
	 * @param directory directory the file must be located in.
	 * @param file file to check.
	 * 
	 * @return true if the file is located within the directory.
	 * 
	 * @throws IOException in case the paths cannot be resolved.
	 */
	private static boolean isInsideDirectory(File directory, File file)
												throws IOException {
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		
		// The trailing separator stops a sibling such as "templates2" from matching the prefix
		// "templates". It also makes the templates directory itself fail the check.
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		
		return filePath.startsWith(directoryPath);
	}
}
