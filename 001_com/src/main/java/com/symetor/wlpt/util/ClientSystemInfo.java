/*
 * Builds a one-line text summary of the client machine from Java system properties and the Sigar
 * native library. Sections are separated by "@@" and appear in the order OS, JRE, CPU with usage,
 * memory, and the disk holding the working directory. If Sigar throws, the text gathered so far is
 * returned.
 */
package com.symetor.wlpt.util;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * 获取系统信息摘要，包括系统属性、CPU、内存和磁盘使用情况．
 */
public class ClientSystemInfo 
{
    public static String getSummaryInfo()
    {
        String summary = "";
        // Separator between sections; the CPU and USED parts share one section, and the DISK part
        // has no trailing separator.
        String sMark = "@@";
        
        try
        {
            //get OS info
            summary += "OS=" + System.getProperty("os.name") + "," +
                               System.getProperty("os.arch") + ","+
                               System.getProperty("os.version") + sMark;
            //get Java Version
            summary += "JRE=" + System.getProperty( "java.specification.version" ) + sMark;
            //get CPU Info
            Sigar sigar = new Sigar();

            // Only the first CPU entry's speed and model are reported, and nothing is added when
            // the list is empty.
            CpuInfo infos[] = sigar.getCpuInfoList();

            if (infos.length>0)
                summary += "CPU=" + infos[0].getMhz() + ", " + infos[0].getModel() + ", ";

            CpuPerc cpu = sigar.getCpuPerc();

            // Combined usage is the overall CPU utilisation across all cores, formatted by Sigar
            // as a percentage.
            summary += "USED=" + CpuPerc.format(cpu.getCombined()) + sMark;
            
            //get Mem Info
            Mem mem = sigar.getMem();

            // Note: free memory is small on Linux because most memory is used for caching
            summary += "MEM=" + (mem.getTotal() / 1024L / 1024L)+"M"+
                                     ", Free="+ (mem.getFree() / 1024L / 1024L)+"M" +  sMark;

            // get the disk 
            String userDir = System.getProperty("user.dir");
            // the root of the working directory: C:\ on Windows, / on Linux
            String sDisk = userDir.substring(0, userDir.indexOf(System.getProperty("file.separator")) + 1);

            FileSystem fslist[] = sigar.getFileSystemList();
            
            for (int i = 0; i < fslist.length; i++) {
                FileSystem fs = fslist[i];

                // Only a local disk whose mount directory equals that root, ignoring case, is
                // reported; with no match the summary has no DISK section.
                if(fs.getDirName().equalsIgnoreCase(sDisk) && 
                   fs.getType()==FileSystem.TYPE_LOCAL_DISK ) 
                {
                    FileSystemUsage usage = sigar.getFileSystemUsage(fs.getDirName());
                    // Sigar reports file system usage in kilobytes, so one division by 1024 gives
                    // megabytes.
                    summary += "DISK=" + (usage.getTotal() / 1024L) + "M, " +
                                          "FREE=" +(usage.getFree() / 1024L)+ "M";
                    //get only the first disk 
                    break;
                }
            }
            // Releases Sigar's native resources.
            sigar.close();
        } 
        catch (SigarException e) 
        {
        }
        
        return summary;
    }
    
    public static void main(String[] args)
    {
        System.out.println(getSummaryInfo());
    }
}
