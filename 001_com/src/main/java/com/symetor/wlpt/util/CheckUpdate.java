/*
 * Checks a remote service for a newer client version and, when one exists, downloads it into
 * ../update. It then either installs it automatically from an ini mapping or asks the user and
 * leaves the zip for manual installation. checkUpdate validates the response and drives the
 * download, and hands off to doAutoInstall. That method unzips the package, copies files as the
 * ini dictates, records the new version, removes temporary files and restarts the service. The
 * static isCheckBat flag is set by checkUpdate and read by doAutoInstall: batch or main callers
 * just get a message, while other callers see a dialog, a service restart and JVM exit.
 */
package com.symetor.wlpt.util;

import com.zalneno.extension.util.PlusConfigXML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 客户端自动检测更新的相关操作
 *
 */
public class CheckUpdate {

    private static Log trace = LogFactory.getLog("trace");
    /**
     * Install targets read from the ini file are resolved under this directory, relative to the
     * working directory.
     */
    private static String sBaseDir = "../";
    /**
     * Downloads land here and packages are unpacked into a subdirectory named after the zip.
     */
    private static String sUpdateDir = "../update";
    /**
     * When true, doAutoInstall ends with a console message instead of showing a dialog, restarting
     * the service and exiting.
     */
    private static boolean isCheckBat = false;
    
    /**
     * 检测新版客户端，并下载及安装最新的客户端
     * @param sOldVersion 当前客户端版本
     * @param isFormCheckBat 由批处理或main函数调用
     * @return true检测到新版本并已处理；false未下载最新客户端
     * @exception Exception 下载或安装新版客户端过程中的任何异常
     */
    public static boolean checkUpdate(String sOldVersion, boolean isFormCheckBat) throws Exception {
        // Stored before any early return so that doAutoInstall, reached later in this call, sees
        // the caller's mode.
        isCheckBat = isFormCheckBat;
        
        System.out.println("当前版本:"+sOldVersion);
        
        if (!GlobalConfigInfo.isCheckUpdate()) {
            return false;
        }
        
        Hashtable<String,String> htResponse = RequestManager.queryNewClientVersion(sOldVersion);
        
        if (htResponse == null) {
            return false;
        }
        
        String isUpdate = htResponse.get("IS_UPDATE");
        // Only a present value other than "0" means an update is on offer.
        if (isUpdate == null || "0".equals(isUpdate)) {
            return false;
        }
        
        String sNewVersion = htResponse.get("NEW_CLIENT_VERSION");
        if (sNewVersion == null || "".equals(sNewVersion)) {
            return false;
        }
        
        // DOWNLOAD_FROM defaults to "0"; it is passed through to RequestManager.downloadNewClient
        // as the first argument.
        String sDownloadFrom = htResponse.get("DOWNLOAD_FROM");
        if (sDownloadFrom == null || "".equals(sDownloadFrom)) {
            sDownloadFrom = "0";
        }
        
        String sDownloadUrl = htResponse.get("DOWNLOAD_URL");
        if (sDownloadUrl == null || "".equals(sDownloadUrl)) {
            return false;
        }
        
        String sDownFileName = htResponse.get("DOWNLOAD_FILENAME");
        if (sDownFileName == null || "".equals(sDownFileName)) {
            return false;
        }
        
        // A missing file path does not abort; it forces the source back to "0", and the empty or
        // null path is still passed along.
        String sDownFilePath = htResponse.get("DOWNLOAD_FILEPATH"); 
        if (sDownFilePath == null || "".equals(sDownFilePath)) {
            sDownloadFrom = "0";
        }
        
        String isAutoInstall = htResponse.get("AUTO_INSTALL");
        // A response of "0", empty or absent falls back to the local AUTO_INSTALL setting (default
        // "0"), so local config can turn on auto-install even when the server says "0".
        if (isAutoInstall == null || "".equals(isAutoInstall) || "0".equals(isAutoInstall)) {
            isAutoInstall = GlobalConfigInfo.getKeyValue("AUTO_INSTALL","0");
        }
        
        // The package is kept as <version>.zip, e.g. "2.1.0" gives ../update/2.1.0.zip; if it
        // already exists the version is treated as handled and nothing is downloaded again.
        File newVersionFile = new File(sUpdateDir + File.separator + sNewVersion + ".zip");
        if (newVersionFile.exists()) {
            return false;
        }
        
        if ("1".equals(isAutoInstall)) {
            // Auto-install needs the ini mapping file; without its name the method returns false
            // without downloading anything.
            String sInstallConfigFile = htResponse.get("AUTO_INSTALL_CONFIG_FILE");
            if (sInstallConfigFile == null || "".equals(sInstallConfigFile)) {
                return false;
            }
            System.out.println("检测到新版外联客户端:" + sNewVersion + "，开始下载，请您耐心等候...");
            // The ini file is fetched before the package, and a failure of either download returns
            // false before any file is renamed or installed.
            if (! RequestManager.downloadNewClient(sDownloadFrom, sDownloadUrl, sInstallConfigFile, sDownFilePath)) {
                trace.info("自动安装配置文件下载失败");
                System.out.println("下载自动安装配置文件失败，请您稍后再试。");
                return false;
            }
            trace.info("自动安装配置文件下载完成");
            if (! RequestManager.downloadNewClient(sDownloadFrom, sDownloadUrl, sDownFileName, sDownFilePath)) {
                trace.info("更新文件下载失败");
                System.out.println("下载更新文件失败，请您稍后再试。");
                return false;
            }
            trace.info("更新文件下载完成");
            
            File downloadFile = new File(sUpdateDir + File.separator + sDownFileName);
            // Renaming to <version>.zip gives doAutoInstall the name it expects and makes the
            // existence check above skip this version on later runs.
            downloadFile.renameTo(newVersionFile);
            
            doAutoInstall(sNewVersion + ".zip", sNewVersion, sInstallConfigFile);
        
        } else {
            // Manual mode: choosing No skips the download, yet the method still reaches the final
            // return true.
            int nChoose = JOptionPane.showConfirmDialog(null, "检测到新版外联客户端：" 
                                                              + sNewVersion + "，请您确认是否下载？",
                                                              "客户端更新提示",
                                                              JOptionPane.YES_NO_OPTION); 
            
            if (nChoose == JOptionPane.YES_OPTION) {
                System.out.println("开始下载新版客户端，请您耐心等候...");
                if (! RequestManager.downloadNewClient(sDownloadFrom, sDownloadUrl, sDownFileName, sDownFilePath)) {
                    trace.info("更新文件下载失败");
                    System.out.println("下载更新文件失败，请您稍后再试。");
                    return false;
                }
                trace.info("更新文件下载完成");
                    
                File downloadFile = new File(sUpdateDir + File.separator + sDownFileName);
                downloadFile.renameTo(newVersionFile);
                    
                String sDownloadPos = "update目录下" + sNewVersion + ".zip";
                String sTip = "新版客户端程序下载完成，保存在" + sDownloadPos + "，\r\n" +
                              "请您根据情况解压安装（可参考说明文档目录下的安装手册）";
                JOptionPane.showMessageDialog(null, sTip, "客户端更新提示", JOptionPane.INFORMATION_MESSAGE);
                System.out.println("下载新版客户端完成.");
            }
        }
        
        // True means a new version was detected and the auto or manual path ran, including when
        // the user declined.
        return true;
    }
    
    
    /**
     * 根据下载的安装配置文件进行自动安装
     * @param sUpdateFile client_x.x.x.zip
     * @param sNewVersion 新版外联客户端版本号
     * @param sInstallConfigFile client_x.x.x.ini
     * @exception Exception 安装过程中的任何异常
     */
    public static void doAutoInstall(String sUpdateFile, String sNewVersion, String sInstallConfigFile) throws Exception {
        
        System.out.println("下载完成，开始更新...");
        trace.info("开始自动更新");
        
        //解压输出目录名
        String sUnzipDirName="";
        // The unzip directory is the file name without its last extension, e.g. "2.1.0.zip" gives
        // "2.1.0".
        if (sUpdateFile.lastIndexOf(".")!=-1) { 
            sUnzipDirName = sUpdateFile.substring( 0, sUpdateFile.lastIndexOf(".") );
        }
        
        //解压缩文件
        String sFullPathSrc = sUpdateDir + File.separator + sUpdateFile;
        String sFullPathDes = sUpdateDir + File.separator + sUnzipDirName;
        
        // The package is extracted to ../update/<version>, which the ini keys below are resolved
        // against.
        ZipTools.decompress(sFullPathSrc, sFullPathDes);
        
        trace.info("解压更新包完成");
        
        //根据安装配置文件进行更新
        String sUpdateIniFile = sUpdateDir + File.separator + sInstallConfigFile;
        // Each ini key is a file path inside the unpacked package and its value a target directory
        // under sBaseDir. For example, "bin/a.jar=lib" copies ../update/2.1.0/bin/a.jar to
        // lib/a.jar under the base directory.
        Properties propUpdate = new Properties();
        FileInputStream updateConfigStream = new FileInputStream(sUpdateIniFile);
        propUpdate.load(updateConfigStream);
        
        Enumeration em = propUpdate.propertyNames();
        while (em.hasMoreElements()) {
            String sUpdateFileName = (String) em.nextElement();
            String sRealUpdateFileName = sUpdateFileName.substring(sUpdateFileName.lastIndexOf("/") + 1);
            String sMoveDir = sBaseDir + File.separator + propUpdate.getProperty(sUpdateFileName);
            File updateFile = new File(sFullPathDes + File.separator + sUpdateFileName);
            // Entries whose file is not present in the package are skipped silently.
            if (! updateFile.exists()) {
                continue;
            }
            File moveDir = new File(sMoveDir);
            if (! moveDir.exists()) {
                // mkdir creates only the last directory level, so a target whose parent does not
                // exist gets no directory.
                moveDir.mkdir();
            }
            File desFile = new File(sMoveDir + File.separator + sRealUpdateFileName);
            // An existing file at the target is overwritten.
            copyFile(updateFile, desFile);
        }
        
        propUpdate.clear();
        updateConfigStream.close();
        
        trace.info("拷贝更新文件完成");
        
        //修改外联客户端版本号
        PlusConfigXML plusConfig = new PlusConfigXML();
        // The version is recorded only after all files have been copied.
        plusConfig.setVersion(sNewVersion);
        
        trace.info("更新版本号完成");
        
        //删除临时文件
        File unzipDir = new File(sFullPathDes);
        // The unpacked tree and the ini file are removed, but the renamed zip stays in the update
        // directory.
        deleteFile(unzipDir);
        
        trace.info("删除临时解压文件完成");
        
        File configFile = new File(sUpdateIniFile);
        deleteFile(configFile);
        
        if (isCheckBat) {
            System.out.println("新版客户端更新完成。");
        } else {
            JOptionPane.showMessageDialog(null, "客户端已完成更新，即将重启服务。", "客户端更新提示", JOptionPane.INFORMATION_MESSAGE);
            System.out.println("更新完成，客户端服务已重新启动，请您关闭此窗口。");
            // The service batch file is started through cmd.exe from ..\bin, and System.exit then
            // ends this JVM so the new service replaces it.
            ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "start","启动服务.bat");
            pb.directory(new File(sBaseDir + "\\bin"));
            pb.start();
            
            trace.info("更新完成：重启客户端服务");
            System.exit(0);
        }
        
    }
    
    
    /**
     * 复制文件
     * @param srcFile 源文件
     * @param desFile 目标文件
     * @exception IOException 复制文件过程中发生的任何异常
     */
    private static void copyFile(File srcFile, File desFile) throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            // Opening the output truncates an existing target; both streams are closed in finally
            // even if a read or write fails.
            input = new FileInputStream(srcFile);
            output = new FileOutputStream(desFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }
    
    /**
     * 删除文件
     * @param file 文件或文件夹
     */
    private static void deleteFile(File file) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has entries.
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * 检测更新和自动安装
     * @param args
     */
    public static void main(String[] args) {
        try {
            System.out.println("开始检查更新...");
            trace.info("开始检查更新");
            PlusConfigXML plusConfigXML = new PlusConfigXML();
            String clientVer = plusConfigXML.getVersion();
            // Passing true makes an auto-install finish with a console message instead of
            // restarting the service and exiting.
            if (! checkUpdate(clientVer, true)) {
                System.out.println("当前版本无需更新.");
                trace.info("当前版本无需更新");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
