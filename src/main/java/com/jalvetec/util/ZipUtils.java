/*
 * Reads, extracts and builds zip archives with java.util.zip, reporting progress to an optional
 * WsProgressListener. list returns the entry names. unzip walks each entry, refuses any entry
 * whose resolved path falls outside the output directory, creates parent folders and copies file
 * contents in BUFFER-sized chunks. zip deflates each input file into one new archive. Both unzip
 * and zip call start once, call progressUpdate per entry or file and per chunk, and call end only
 * after the archive closes without an exception.
 */
package com.jalvetec.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Chunk size in bytes for every read and write, and the buffer size given to the buffered
	 * streams.
	 */
	final static int BUFFER = 2048;

	public static String[] list(String infile) throws IOException {
		ZipFile zf = new ZipFile(infile);
		// The array is sized from the entry count, so each enumerated name fills one slot in
		// archive order.
		String[] files = new String[zf.size()];
		int i = 0;
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			final String zipEntryName = ((ZipEntry) entries.nextElement())
					.getName();
			files[i++] = zipEntryName;
		}
		zf.close();
		return files;
	}

	public static void unzip(String infile, String outdir,
			WsProgressListener listener) throws IOException {

		if (listener!=null)
			listener.start("Extracting "+infile,0);
		File source = new File(infile);
		File destDir = new File(outdir);

		BufferedOutputStream dest = null;
		BufferedInputStream is = null;
		ZipEntry entry;
		ZipFile zipFile;

		zipFile = new ZipFile(source, ZipFile.OPEN_READ);

		int total = 0;
		int i = 0;

		for (Enumeration<?> zipFileEntries = zipFile.entries(); zipFileEntries.hasMoreElements();) {
			i++;
			entry = (ZipEntry) zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			
			// Overall percent is the 1-based entry index over the entry count, e.g. the 3rd of 4
			// entries reports 75; the byte count starts at 0 before copying.
			if (listener!=null)
				listener.progressUpdate("Extracting: " + entry, 0, (int) entry.getSize(),
					(i * 100) / zipFile.size(), 100);

			File destFile = new File(destDir, currentEntry);
			// Canonical paths resolve .. and links, so an entry such as ../x lands outside destDir
			// and is refused. The appended separator also stops a sibling folder whose name merely
			// starts with the same text. The archive is closed before throwing.
			if (!destFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
				zipFile.close();
				throw new IOException("Entry " + currentEntry + " is outside of " + outdir);
			}
			File destinationParent = destFile.getParentFile();

			// Parents are created for every entry, so a file can be written even when the archive
			// has no separate entry for its folder.
			destinationParent.mkdirs();

			if (!entry.isDirectory()) {
				is = new BufferedInputStream(zipFile.getInputStream(entry));
				int count;

				// Counts bytes copied for the current entry only, feeding the per-chunk progress.
				total = 0;

				// establish buffer for writing file
				byte data[] = new byte[BUFFER];

				// write the current file to disk
				FileOutputStream fos = new FileOutputStream(destFile);
				dest = new BufferedOutputStream(fos, BUFFER);

				// read and write until last byte is encountered
				while ((count = is.read(data, 0, BUFFER)) != -1) {
					total += count;
					if (listener!=null)
						listener.progressUpdate("Extracting: " + entry, total,
							(int) entry.getSize(), (i * 100) / zipFile.size(), 100);
					dest.write(data, 0, count);
				}
				// Flushing and closing before the next entry ensures the file holds all its bytes;
				// both streams are opened anew for each entry.
				dest.flush();
				dest.close();
				is.close();
			}

		}
		zipFile.close();
		
		if (listener!=null)
			listener.end("Extraction of "+infile+" completed successfully",true);
	}

	public static void zip(String[] infiles, String outfile,
			WsProgressListener listener) throws IOException {

		if (listener!=null)
			listener.start("Compressing files to "+outfile,0);
		
		BufferedInputStream origin = null;

		FileOutputStream dest = new FileOutputStream(outfile);

		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

		// With DEFLATED, size and CRC need not be set on each entry beforehand, as STORED entries
		// would require.
		out.setMethod(ZipOutputStream.DEFLATED);
		byte data[] = new byte[BUFFER];

		for (int i = 0; i < infiles.length; i++) {
			File f = new File(infiles[i]);
			// Percent counts the file being added, e.g. the 1st of 4 files reports 25 before any
			// of its bytes are written.
			if (listener!=null)
				listener.progressUpdate("Adding "+ infiles[i], 0,(int)f.length(),((i+1)*100)/infiles.length,100);
			FileInputStream fi = new FileInputStream(f);
			origin = new BufferedInputStream(fi, BUFFER);

			// The entry name is the input path string exactly as passed, so the archive keeps the
			// caller's paths rather than bare file names.
			ZipEntry entry = new ZipEntry(infiles[i]);
			out.putNextEntry(entry);
			int count;
			int written=0;
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				written+=count;
				if (listener!=null)
					listener.progressUpdate("Adding "+ infiles[i], written,(int)f.length(),((i+1)*100)/infiles.length,100);
				out.write(data, 0, count);
			}
			origin.close();
		}
		// Closing finishes the last entry and writes the zip's central directory; end is only
		// reached after that.
		out.close();
		
		if (listener!=null)
			listener.end("File was compressed successfully",true);

	}

}
