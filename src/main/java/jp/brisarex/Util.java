/*
 * Small file-system helpers that report success as a boolean rather than throwing: make a
 * directory, delete, rename and copy. Copy errors are also logged through LogPrint.
 */
package jp.brisarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    /**
     * A plain file at the path is deleted first so the directory can take its place. Returns false
     * when that delete or mkdirs fails, and true when the directory already exists.
     */
    public static boolean md(String strDir)
    {
      boolean ret = false;

      File dir = new File(strDir);
      if (dir.isFile()) {
        ret = rm(dir);
        if (ret == false) {
          return ret;
        }
      }
      if (!dir.isDirectory()) {
        ret = dir.mkdirs();
      }else{
      	ret = true;
      }
      return ret;
    }

    /**
     * Discards the result of md; only a RuntimeException is caught, and it is printed.
     */
    public static void mkdir(String strDir)
    {
      try{
        md(strDir);
      }catch (RuntimeException e) {
        e.printStackTrace();
      }
    }

    /**
     * Returns false without trying when nothing exists at the path; File.delete also fails on a
     * non-empty directory.
     */
    public static boolean rm(String strFileName){
      boolean ret = false;

      File file = new File(strFileName);
      if (file.isFile() || file.isDirectory()) {
        ret = rm(file);
      }
      return ret;
    }

    /**
     * Returns false when the source path does not exist; otherwise returns the result of
     * File.renameTo.
     */
    public static boolean mv(String name, String newName){
      boolean ret = false;

      File file = new File(name);
      if (file.isFile() || file.isDirectory()) {
        File fNew = new File(newName);
        ret = mv(file, fNew);
      }
      return ret;
    }

    public static boolean mv(File old, File newFile) {
      return old.renameTo(newFile);
    }

    public static boolean rm(File file){
      return file.delete();
    }

    /**
     * FileOutputStream truncates an existing target file. If the target cannot be opened, the
     * source that is already open is closed before returning false.
     */
    public static boolean cp(String strFileA, String strFileB)
    {
      boolean ret = false;
      byte[] buff = new byte[1024];
      boolean cont = true;
      FileOutputStream outfile = null;
      FileInputStream infile = null;

      try
      {
        infile = new FileInputStream(strFileA);
      }catch (FileNotFoundException e) {
        LogPrint.setLogPrint("入力ファイルがありません","E");
        return false;
      }
      try
      {
        outfile = new FileOutputStream(strFileB);
      }catch (FileNotFoundException e){
        try{
			 infile.close();
		  }catch (IOException e1){
		  	LogPrint.setLogPrint("ファイル準備の失敗、入力ファイルのクローズに失敗","E"); e1.printStackTrace();}
        LogPrint.setLogPrint("出力ファイルがありません","E");
        return false;
      }

      // Copies in 1024-byte blocks until read returns -1. A read or write exception ends the loop
      // with cont false, and the copy then counts as failed.
      while (cont) {
		  try{
		    int n = infile.read(buff);
		    if (n < 0) break;
		    outfile.write(buff, 0, n);
		  }catch (Exception e) {
		    cont = false;
		  }
      }
      try{
        infile.close();
        outfile.close();
        // ret is set only after both streams close, so a failure to close also reports false.
        ret = cont;
	   }catch (IOException e) {
        LogPrint.setLogPrint("ファイルのエラーです","E");
	   }
     return ret;
   }
}
