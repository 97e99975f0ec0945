package com.cyrario.iris.appsrv.processor.configuration.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A class that implements a browser for a directory and can create
 * and display a javascript-based menu that allows a user to browse
 * directories, similar to a file dialog, and select a directory
 * from the hierarchy.
 *
 */
public class DirectoryBrowser
{
	private String root_;


	/**
	 * Create a function which create a menu for selecting directories.
	 *
	 * @param functionName The name of the function to create.
	 * @param rootDir		The root directory for the browser.
	 *
	 * @return The javascript function definition.
	 */
	public String createFoldersBrowser(
		String functionName,
		File rootDir)
	{
		StringBuffer buf = new StringBuffer();
		appendStart(buf, functionName);
		buf.append("menu = new Menu();");

		// Without rootDir/classes, the returned function yields an empty menu.
		if ((new File(rootDir, "classes")).exists())
		{
			// This call must come first because it defines menu0, which the "classes" item
			// references.
			createMenus(buf, 0, rootDir, new File("classes"));
			buf.append("menu.append(new MenuItem(\"classes\", " +
				"new SelectDirectoryComand(\"classes\"), menu0));\n");
		}

		appendEnd(buf, functionName);
		return buf.toString();
	}

	// Recursively create menus for the subdirectories of the given
	// directory, relative to the root directory.
	private void createMenus(
		StringBuffer buf,
		int depth,
		File rootDir,
		File dir)
	{
		File[] dirsColl = (new File(rootDir, dir.getPath()))
				.listFiles(new FileFilter() {
					public boolean accept(File file) {return file.isDirectory();}});

		// Menu variables are named by depth and reused by siblings. Each item is appended right
		// after its recursive call, so it picks up that subdirectory's menu before the next
		// sibling overwrites it. For example, classes/a/b emits menu2=null, then appends b to
		// menu1, then appends a to menu0.
		String menuName = "menu"+depth;

		if (dirsColl.length == 0)
		{
			// A directory without subdirectories gets a null submenu.
			buf.append(""+menuName+"=null;\n");
			return;
		}

		buf.append(""+menuName+"=new Menu();\n");
		depth ++;
		String subMenuName = "menu"+depth;

		for (int ix = 0; ix < dirsColl.length; ix ++)
		{
			File subdir = new File(dir, dirsColl[ix].getName());
			createMenus(buf, depth, rootDir, subdir);
			try
			{
				// The relative path is URL-encoded, so "/" becomes %2F and a space becomes "+".
				// UTF-8 is supported by every JVM.
				buf.append(""+
						menuName+".append(new MenuItem(\""+
						dirsColl[ix].getName()+
						"\", new SelectDirectoryComand(\""+
						URLEncoder.encode(subdir.getPath(), "UTF-8")+
						"\"), "+
						subMenuName+
						"));\n");
			}
			catch (UnsupportedEncodingException e) {/*can't be thrown*/}
		}
	}

	private void appendStart(StringBuffer buf, String functionName)
	{
		buf.append("function "+functionName+"()\n");
		buf.append("{\n");
	}

	private void appendEnd(StringBuffer buf, String functionName)
	{
		// Returns the variable declared by createFoldersBrowser.
		buf.append("\nreturn menu;\n");
		buf.append("}\n");
	}


	/**
	 * Writes the function for the working directory's classes/ folder to browser.js there. Write errors
	 * are ignored.
	 */
	public static void main(String[] args)
	{
		DirectoryBrowser browser = new DirectoryBrowser();
		String jsfunction = browser.createFoldersBrowser(
			"createBrowser", new File("."));
		try
		{
			FileWriter wr = new FileWriter(new File("browser.js"));
			wr.write(jsfunction);
			wr.close();
		}
		catch (IOException e) {}
	}
}
