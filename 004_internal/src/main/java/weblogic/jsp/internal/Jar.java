package weblogic.jsp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import weblogic.jsp.compiler.IJavelinFile;
import weblogic.jsp.wlw.filesystem.IFile;

/**
 * A class path root backed by a zip or jar archive; lookups read entries straight from the open
 * ZipFile until close() is called.
 */
public class Jar extends BinaryRoot
{
	private ZipFile _zipFile;

	public Jar(CPL cpl, IFile theFile)
	{
		super(cpl, theFile);

		try
		{
			// If opening fails the stack trace is printed and _zipFile stays null; every lookup
			// below then treats the archive as empty instead of throwing.
			_zipFile =  new ZipFile(theFile.getFile());
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	public boolean isArchive()
	{
		return true;
	}

	public void createTypes()
	{
	}

	/**
	 * Return the entry names of all class files contained in the archive,
	 * skipping anonymous inner classes (a '$' followed by a digit).
	 *
	 * @return a List containing String objects
	 */
	private List<String> getAllClassFilenames()
	{
		if (_zipFile == null)
		{
			return Collections.emptyList();
		}

		try
		{
			// Sized to the total entry count, which is an upper bound since directories and
			// non-class entries are dropped.
			List<String> filenames = new ArrayList<String>(_zipFile.size());
			ZipEntry entry;

			for (Enumeration e = _zipFile.entries(); e.hasMoreElements();)
			{
				entry = (ZipEntry)e.nextElement();

				if (entry.isDirectory())
				{
					continue;
				}

				String name = entry.getName();

				if (!name.endsWith(".class"))
				{
					continue;
				}

				int dollarIndex = name.lastIndexOf('$');
				if (dollarIndex != -1)
				{
					// A name ending in '$' before ".class" is impossible here since ".class"
					// follows, so dollarIndex + 1 always indexes a character; "Outer$1.class" and
					// "Outer$Inner$1.class" are skipped, "Outer$Inner.class" is kept.
					char c = name.charAt(dollarIndex + 1);
					if (Character.isDigit(c))
					{
						continue;
					}
				}

				filenames.add(name);
			}

			return filenames;
		}
		catch (InternalError ie)
		{
			return Collections.emptyList();
		}
		catch (IllegalStateException ise)
		{
			return Collections.emptyList();
		}
	}

	/**
	 * Drops this archive's forward dependencies, adds every source file that depended on it to
	 * outdatedSourceFiles, and closes the archive; later lookups then report nothing found.
	 */
	public void delete(Set outdatedSourceFiles)
	{
		// Remove references in my partial ordering to those files
		// that my partial ordering already depended on.
		Set oldDeps = _cpl._app.getForwardDependencies(this);
		for ( Iterator iter = oldDeps.iterator(); iter.hasNext();)
		{
			IJavelinFile entry = (IJavelinFile)iter.next();
			_cpl._app.removeDependency(this, entry);
		}

		// collect source files that depend on this archive
		outdatedSourceFiles.addAll(_cpl._app.getAntiDependencies(this));

		getAllClassFilenames();

		close();	
	}

	public void reset()
	{
		// Shouldn't need to do anything here.
	}

	/**
	 * Return an InputStream that corresponds to the specified path.
	 * Note that this method uses _zipFile, which must not be null
	 * prior to invoking or an IOException will result.
	 *
	 * @param path - path to the .class file contained in the jar
	 * @return InputStream for the given path
	 * @exception java.io.IOException - file for the path could not be found
	 */
	public InputStream getInputStreamForClass(String path)
		throws IOException
	{
		try
		{
			if (_zipFile == null)
			{
				throw new IOException("Could not open zip file: " + _ifile);
			}

			ZipEntry zipEntry = _zipFile.getEntry(path);

			if (zipEntry != null)
			{
				return _zipFile.getInputStream(zipEntry);
			}
		}
		catch (InternalError ie)
		{
			// An InternalError while reading the archive is reported
			// as an IOException instead.
			throw new IOException("Could not open zip file: " + _ifile);
		}
		catch (IllegalStateException ise)
		{
			throw new IOException("Zip file closed");
		}

		throw new IOException("Could not find input stream for path: " +
			path + " in jar " + _ifile);
	}

	public boolean doesFileExist(String path)
	{
		try
		{
			if (_zipFile == null)
			{
				return false;
			}

			ZipEntry zipEntry = _zipFile.getEntry(path);

			if (zipEntry == null)
			{
				return false;
			}
		}
		catch (InternalError ie)
		{
			return false;
		}
		catch (IllegalStateException ise)
		{
			return false;
		}

		return true;
	}

	public boolean doesDirectoryExist(String path)
	{
		if (_zipFile == null)
		{
			return false;
		}

		// Appending '/' makes "com/foo" match only entries under that directory, not
		// "com/foobar.class". An empty path would throw StringIndexOutOfBoundsException here.
		if (path.charAt(path.length()-1) != '/')
		{
			path += '/';
		}

		try
		{
			// A linear scan over all entries, so the cost grows with archive size; any entry with
			// the prefix counts, even without an explicit directory entry.
			for (Enumeration e = _zipFile.entries(); e.hasMoreElements();)
			{
				ZipEntry ze = (ZipEntry)e.nextElement();

				if (ze.getName().startsWith(path))
				{
					return true;
				}
			}
		}
		catch (InternalError ie)
		{
			return false;
		}
		catch (IllegalStateException ise)
		{
			return false;
		}

		return false;
	}

	/**
	 * A close failure is ignored; the field is not cleared, so later calls see a closed ZipFile
	 * and take the IllegalStateException paths.
	 */
	public void close()
	{
		try
		{
			if (_zipFile != null)
			{
				_zipFile.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	private class MyDirEntryIterator implements Iterator
	{
		public boolean hasNext() { return true;  }
		public Object  next()    { return Jar.this; }
		public void    remove()  { throw new UnsupportedOperationException(); }
	};
}
