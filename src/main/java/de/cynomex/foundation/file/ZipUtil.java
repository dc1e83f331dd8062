package de.cynomex.foundation.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * Ermöglicht das Erstellen einer Zip-Datei mit Unterordnern
	 * @param zipPath Pfad zum Zip-File
	 * @param zipName Name der Zipdatei
	 * @param srcDir Quellordner
	 * @throws IOException
	 */
	public static void buildZipFile(String zipPath, String zipName, String srcDir) throws IOException {
		// For example, zipPath "out" and zipName "a.zip" give out/a.zip on Unix-like systems.
		zip(new File(String.format("%s%s%s", zipPath, File.separator, zipName)), new File(srcDir));
	}
	
	private static void copyStreams(InputStream input, OutputStream output) throws IOException {
	    byte[] buffer = new byte[1024];
	    int length;
	    // The loop stops when read returns 0 or -1. On a ZipInputStream, -1 marks the end of the
	    // current entry, not of the archive.
	    while ((length = input.read(buffer)) > 0) {
	        output.write(buffer, 0, length);
	    }
    }
	
	private static boolean shouldExclude(String entryName, String... exclude) {
        if (exclude == null) {
            return false;
        }

        List<String> exclusions = Arrays.asList(exclude);

        // Each pattern must match the whole entry name, as String.matches requires. For example,
        // ".*\\.log" excludes "x.log" but "log" does not.
        return exclusions.stream().anyMatch(entry -> entryName.matches(entry));
    }
	
	/**
	 * Methode zum Entpacken einer Zip-Datei (ohne Berücksichtigung von freizulassenden Dateien oder Ordnern)
	 * @param pZipArchive Zip-Datei
	 * @param pDstDir Zielordner
	 * @throws IOException
	 */
	public static void unzip(final File pZipArchive, final File pDstDir) throws IOException {		
		unzip(new FileInputStream(pZipArchive), pDstDir);
	}
	
	public static void unzip(final InputStream pInputStream, final File pDstDir) throws IOException {
		// mkdir creates only the last path level, and its result is ignored when the folder
		// already exists.
		pDstDir.mkdir();
		
		try(ZipInputStream zis = new ZipInputStream(pInputStream)) {
			ZipEntry entry = zis.getNextEntry();
	     	    	
	    	while(entry != null) {
	    		String fileName = entry.getName();
	    		// Backslashes in entry names are treated as separators, so archives written with
	    		// them still unpack into subfolders.
	    		fileName = fileName.replace("\\", File.separator);
	    		File newFile = new File(pDstDir.getAbsolutePath() + File.separator + fileName);
	    		
	    		// reject entries that would end up outside of the target folder
	    		String dstPath = pDstDir.getCanonicalPath();
	    		String newPath = newFile.getCanonicalPath();
	    		// Comparing canonical paths rejects entries like "../x" and symlinked escapes. The
	    		// target folder itself is allowed. The separator suffix stops "/dst" from
	    		// accepting "/dst2/x".
	    		if(!newPath.equals(dstPath) && !newPath.startsWith(dstPath + File.separator)) {
	    			throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
	    		}
	    		    		
	    		if(!entry.isDirectory()) {
		    		new File(newFile.getParent()).mkdirs();
		    		try (FileOutputStream fos = new FileOutputStream(newFile)) {
			    		// Only the current entry is copied, because the stream reports end at the
			    		// entry boundary.
			    		copyStreams(zis, fos);
		    		}
	    		} else {
	    			newFile.mkdirs();
	    		}
	    		
	    		entry = zis.getNextEntry();
	    	}
		}
	}
	
	/**
	 * Methode zum Erstellen einer Zip-Datei, bei der die Quelle eine Datei/Ordner ist und die in die angegebene Datei geschrieben wird
	 * und bei der bestimmte Dateien und Ordner von der Aufnahme in die Zip-Datei ausgeschlossen werden
	 * @param zipArchive zu erstellende Zip-Datei
	 * @param fileToZip Datei oder Verzeichnis, das gezippt werden soll
	 * @param exclude ausgeschlossene Dateien & Ordner per RegEx (einfacher Ansatz, nicht überragend genau...)
	 * @throws IOException
	 */
	public static void zip(File zipArchive, final File fileToZip, String... exclude) throws IOException {
		zip(new FileOutputStream(zipArchive), fileToZip, exclude);
    }
	
	public static void zip(final OutputStream outputStream, final File fileToZip, String... exclude) throws IOException {
        // Closing the ZipOutputStream writes the archive's central directory and also closes the
        // passed stream.
        try(ZipOutputStream  out = new ZipOutputStream(outputStream)) {
            if (fileToZip.isDirectory()) {
                zipFolder(out, fileToZip.getAbsolutePath(), fileToZip, exclude);
            } else {
                out.putNextEntry(new ZipEntry(fileToZip.getName()));
                zipFile(out, fileToZip);
            }
        } catch (IOException e) {
        	throw e;
        }
    }
	
	/**
	 * Packt nur eine Datei und schreibt direkt in den ZipOutputStream
	 * @param zipOutputStream OutputStream
	 * @param file Datei
	 * @throws IOException
	 */
	private static void zipFile(ZipOutputStream zipOutputStream, File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            copyStreams(fis, zipOutputStream);
        }
        zipOutputStream.closeEntry();
    }
	
	private static void zipFolder(ZipOutputStream zipOutputStream, String baseDir, File folder, String... exclude) throws IOException {
        File[] files = folder.listFiles();
        
        // listFiles returns null when the folder is not a directory or cannot be read, and that
        // folder is then silently skipped.
        if(files == null) {
        	return;
        }
        
        for (File file : files) {
        	// This strips baseDir plus one separator; for example, baseDir /a/b and file
        	// /a/b/c/d.txt give c/d.txt. Nested calls pass the same baseDir, so names stay
        	// relative to the top folder.
        	String entryName = file.getAbsolutePath().substring(baseDir.length() + 1);
        	
            if (file.isDirectory()) {
            	// A trailing "/" marks a directory entry. Exclusions are checked only for files,
            	// so every folder is written, even if all its files are excluded.
            	entryName = entryName + "/";            	
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                zipOutputStream.closeEntry();
                zipFolder(zipOutputStream, baseDir, file, exclude);
            } else if(file.isFile()) {
            	if(shouldExclude(entryName, exclude)) {
            		continue;
            	}
            	
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                zipFile(zipOutputStream, file);
            }
        }
    }
}
