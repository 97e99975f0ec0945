/*
 * Indexes package names and the file names inside them, as filled by the jar and directory
 * browsers. It answers three queries: the direct child packages of a package, the files of a
 * package, and every file as a qualified name without ".class". Packages sit in a TreeMap keyed by
 * dotted name, so sorted order and tailMap drive both inner iterators.
 */
package com.cyrario.iris.appsrv.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ClassLoaderContent
{
	/**
	 * Maps a dotted package name to an ArrayList of file names, or to null for a package with no
	 * files yet; the empty string is the default package.
	 */
	private TreeMap packages_ = new TreeMap();

	/**
	 * Adds a package in dot notation (e.g. com.cyrario.iris.service.base ).
	 */
	public void addPackage( String packageName )
	{
		ArrayList files = (ArrayList) packages_.get( packageName );

		// An existing file list is left untouched, so adding a package after its files keeps those
		// files.
		if ( files == null )		// doesn't already exist
			packages_.put( packageName, null );
	}

	/**
	 * Classes and resource files are given here as files added to a package
	 */
	public void addFile( String packageName, String fileName )
	{
		ArrayList files = (ArrayList) packages_.get( packageName );

		if ( files == null )
		{
			files = new ArrayList();
			packages_.put( packageName, files );
		}

		files.add( fileName );
	}

	public Iterator getChildPackages( String packageName )
	{
		return new ChildPackageIterator( packageName );
	}

	public Iterator getChildFiles( String packageName )
	{
		ArrayList files = (ArrayList) packages_.get( packageName );

		// Unknown or file-less packages give an empty iterator, never null.
		if ( files == null )
			return ( new ArrayList() ).iterator();
		
		return files.iterator();
	}
	
	public Iterator getAllClasses()
	{
		return new ClassNamesIterator();
	}

	/**
	 * Takes the application directory as its only argument and exits with status 1 for any other
	 * argument count. It prints the child packages and files of one fixed package, then all class
	 * names.
	 */
	public static void main( String[] args ) throws IOException
	{
		if ( args.length != 1 )
			System.exit( 1 );

		// add all classes
		File appDir = new File( args[0] );
		File classesDir = new File( appDir, "classes" );
		File libDir = new File( appDir, "lib" );
		ClassLoaderContent content = new ClassLoaderContent();

		JarBrowser.addToClassLoaderContent( libDir, content );
		ClassesBrowser.addToClassLoaderContent( classesDir, content );

		Iterator childPackages = content.getChildPackages( "com.cyrario.iris.appsrv.http" );

		while ( childPackages.hasNext() )
		{
			String child = (String) childPackages.next();
			System.out.println( child );
		}

		System.out.println();

		Iterator files = content.getChildFiles( "com.cyrario.iris.appsrv.http" );

		while ( files.hasNext() )
		{
			String file = (String) files.next();
			System.out.println( file );
		}

		System.out.println();

		Iterator classes = content.getAllClasses();

		while ( classes.hasNext() )
		{
			String classname = (String) classes.next();
			System.out.println( classname );
		}
	}



	/*************************************************************************
	 *
	 * Iterates over the direct child packages of a package.
	 */
	private class ChildPackageIterator implements Iterator
	{
		private Iterator iter_;
		private String root_;
		private String nextPackage_ = null;

		public ChildPackageIterator( String root )
		{
			root_ = root;
			// tailMap yields root and every later key in sort order; descendants of root follow
			// it, mixed with unrelated later keys that findNextPackage filters out.
			SortedMap sm = packages_.tailMap( root );
			iter_ = sm.keySet().iterator();

			if ( iter_.hasNext() )		// if the iterator is not empty
			{
				String first = (String) iter_.next();

				// If root itself was never added, the first key differs and the iterator stays
				// empty even when child packages exist.
				if ( first.equals( root ) == false )
					return;

				// search the first valid package (direct child of root)
				findNextPackage();
			}
		}

		public boolean hasNext()
		{
			return ( nextPackage_ != null );
		}

		// return the stored next package and search a new one
		public Object next()
		{
			if ( nextPackage_ != null )
			{
				String nextPackage = nextPackage_;
				findNextPackage();
				return nextPackage;
			}

			// Past the end, next returns null instead of throwing NoSuchElementException.
			return null;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private void findNextPackage()
		{
			nextPackage_ = null;

			while ( iter_.hasNext() )
			{
				String nextPackage = (String) iter_.next();

				// With an empty root every package matches and its whole name is the extension, so
				// only top-level packages are returned.
				if ( nextPackage.startsWith( root_.length() == 0 ? root_ : root_ + "." ) == false )
					continue;

				String extension;

				extension = nextPackage.substring( root_.length() == 0 ? 0 : root_.length() + 1 );

				// Example: root "a" with keys a, a.b, a.b.c, ab and a.d yields a.b and a.d. "ab"
				// fails the prefix test, and "a.b.c" leaves "b.c", which still has a dot.
				if ( extension.indexOf ( '.' ) == -1 )	// nb dots < 1
				{
					nextPackage_ = nextPackage;
					return;
				}
			}
		}
	};

	/*************************************************************************
	 *
	 * Iterates over the fully qualified names of all files, without the
	 * ".class" extension.
	 */
	private class ClassNamesIterator implements Iterator
	{
		private Iterator pckgsIter_;
		private Iterator crtPckgIter_;
		private String   crtPackageName_;

		public ClassNamesIterator()
		{
			pckgsIter_ = packages_.entrySet().iterator();
			crtPckgIter_ = null;

			while ( pckgsIter_.hasNext() )
			{
				Map.Entry entry = (Map.Entry) pckgsIter_.next();
				ArrayList files = (ArrayList) entry.getValue();

				// Packages whose value is null have no files and are skipped. Lists made by
				// addFile hold at least one entry, so a non-null iterator means another name
				// exists.
				if ( files != null )
				{
					crtPckgIter_ = files.iterator();
					crtPackageName_ = (String) entry.getKey();
					break;
				}
			}
		}

		public boolean hasNext()
		{
			return ( crtPckgIter_ != null );
		}

		/**
		 * Returns the current class name and moves on to
		 * search the next entry.
		 */
		public Object next()
		{
			String fileName = (String) crtPckgIter_.next();
			String className;

			if ( crtPackageName_.length() == 0 )
				className = fileName;
			else
				className = crtPackageName_ + "." + fileName;

			// Example: package "a.b" and file "C.class" give "a.b.C".
			int idx = className.lastIndexOf( ".class" );

			if ( idx > 0 )
				className = className.substring( 0, idx );

			// advance the iterator
			if ( crtPckgIter_.hasNext() == false )
			{
				crtPckgIter_ = null;

				while ( pckgsIter_.hasNext() )
				{
					Map.Entry entry = (Map.Entry) pckgsIter_.next();
					ArrayList files = (ArrayList) entry.getValue();

					if ( files != null )
					{
						crtPckgIter_ = files.iterator();
						crtPackageName_ = (String) entry.getKey();
						break;
					}
				}
			}

			return className;
		}

		public void remove()
		{
			// Removal is silently ignored.
			return;
		}
	}
}
