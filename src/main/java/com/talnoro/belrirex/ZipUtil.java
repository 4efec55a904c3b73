/*
 * Packs a file, or the contents of a directory, into a zip archive, and extracts an archive into a
 * directory, using `java.util.zip`. `zip` opens the output stream and hands each item to the
 * recursive `zipFileOrDirectory`, which builds entry names by adding each parent directory name
 * followed by "/". `unzip` walks the entries, creates the directories they need, refuses any file
 * entry whose canonical path falls outside the target, and copies the bytes. Each method logs an
 * `IOException` and passes it to the caller, and closes its streams in `finally`.
 */
package com.talnoro.belrirex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class ZipUtil {


    /**
     * 功能描述：将要压缩的东西压入zipstream输出流
     * @param zipPath 需要压缩的文件<br>
     * @param zippedPath 压缩后的文件路径
     */
    public static void zip(String zipPath, String zippedPath) throws IOException {
        ZipOutputStream zipStream = null;
        try {
            File zippedFile = new File(zippedPath);
            File zipPathFile = new File(zipPath);
            // Opening the output creates or truncates `zippedPath` before any input is read.
            zipStream = new ZipOutputStream(new FileOutputStream(
                    zippedFile));
            //判断是不是文件
            if (zipPathFile.isFile()) {
                zipFileOrDirectory(zipStream, zipPathFile, "");
            } else {
                //列出文件夹目录
                File[] tempList = zipPathFile.listFiles();
                for (int i = 0; i < tempList.length; i++) {
                    zipFileOrDirectory(zipStream, tempList[i], "");
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so the caller still sees the failure.
            throw e;
        } finally {
            if (zipStream != null) {
                try {
                    // Closing the `ZipOutputStream` also writes the archive's closing records.
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 功能描述：将要压缩的文件放进zipstream输出流
     * @param zipStream 输出流
     * @param fileToZip  需要压缩的文件<br>
     * @param relativePath 输出流中文件压缩的相对路径
     */
    private static void zipFileOrDirectory(ZipOutputStream zipStream,
                                   File fileToZip,
                                   String relativePath)  throws IOException {
        FileInputStream in = null;
        try {
            if (!fileToZip.isDirectory()) { //不是文件夹直接压缩
                // A 4 KiB buffer copies the file in chunks, so large files are never held in
                // memory.
                byte[] buf = new byte[1024 * 4];
                in = new FileInputStream(fileToZip);

                // The entry name is the accumulated prefix plus the file name. For example,
                // `"sub/"` plus `"b.txt"` gives `sub/b.txt`.
                ZipEntry entry = new ZipEntry(relativePath + fileToZip.getName());
                // An entry must be opened before its bytes are written and closed before the next
                // entry starts.
                zipStream.putNextEntry(entry);
                int len;
                while ((len = in.read(buf)) != -1) {
                    // Only `len` bytes are written, because `read` can fill less than the whole
                    // buffer.
                    zipStream.write(buf, 0, len);
                }
                zipStream.closeEntry();
            } else { //是文件夹继续递归压缩
                File[] list = fileToZip.listFiles();
                for (int i = 0; i < list.length; i++) {
                    // The recursion adds this directory's name and "/" to the prefix. An empty
                    // directory has no children, so it adds no entry at all.
                    zipFileOrDirectory(zipStream, list[i], relativePath + fileToZip.getName() + "/");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }  finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 功能描述：将压缩包解压到指定位置
     * @param zipPath 压缩文件路径
     * @param extPath 解压到的空文件夹路径
     */
    public static void unzip(String zipPath, String extPath) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            Enumeration<?> entries = zipFile.entries();
            // `mkdirs` creates the target and any missing parents, and does nothing if they
            // already exist.
            new File(extPath).mkdirs();// 先指定压缩档的解压缩路径
            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    if(entry.isDirectory()){
                        String name = entry.getName();
                        // Directory entry names end in "/". Dropping the last character turns
                        // `sub/` into `sub` before the folder is created.
                        name = name.substring(0, name.length()-1);
                        new File(extPath + File.separator + name).mkdirs(); 

                    }else{
                        // Parent folders are created for names that use either "\\" or "/" as a
                        // separator.
                        int index = zipEntryName.lastIndexOf("\\");
                        if(index!=-1){
                            new File(extPath+File.separator+zipEntryName.substring(0,index)).mkdirs();
                        }

                        // For example, `a/b/c.txt` gives `a/b`, which is created under `extPath`.
                        index = zipEntryName.lastIndexOf("/");
                        if(index!=-1){
                            // zipEntryName.substring(0,index)文件 的各级目录
                            new File(extPath+File.separator+zipEntryName.substring(0,index)).mkdirs();
                        }

                        File f = new File(extPath+File.separator+entry.getName());
                        // 拒绝写到解压目录之外的条目
                        if (!f.getCanonicalPath().startsWith(new File(extPath).getCanonicalPath() + File.separator)) {
                            throw new IOException("Entry outside target dir: " + zipEntryName);
                        }
                        in = zipFile.getInputStream(entry);

                        // `FileOutputStream` replaces any file already at this path.
                        out = new FileOutputStream(f);
                        byte[] by = new byte[1024];
                        int c;
                        while((c=in.read(by)) != -1) {
                            out.write(by, 0 , c);
                        }
                        out.flush();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Extraction stops at the first failing entry with the prefixed message. Files
                    // written before that point stay on disk.
                    throw new IOException("解压失败："+e.toString());
                } finally {
                    if(in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if(out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("解压失败："+e.toString());
        } finally {
            if(zipFile != null) {
                try {
                    // Closing the `ZipFile` releases the archive file once all entries are done or
                    // an error has occurred.
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
